/*
 * Lists the SMS records of one local-store folder for one account, with pull-to-refresh, a
 * load-more footer, a delete button on each row and a clear-all menu action. onCreate reads the
 * folder id, folder name and account id from the launching intent and opens the account's
 * LocalStore. It keeps the current page in arrListMessages, and every reload replaces that list
 * and calls notifyDataSetChanged so MessageAdapter picks it up. displayCount is the page size:
 * footer taps grow it, and refresh and onResume reset it to the account default. Deletes run on
 * background threads and report back through runOnUiThread or deleteHandler, and tapping a row
 * opens SMSViewActivity.
 */
package com.alrafen.communicator.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alrafen.communicator.Account;
import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.Constants;
import com.alrafen.communicator.MessageBean;
import com.alrafen.communicator.Preferences;
import com.alrafen.communicator.Webservice;
import com.alrafen.communicator.mail.MessagingException;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.communicator.mail.store.UnavailableStorageException;
import com.alrafen.mobisync.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SMSListActivity extends K9Activity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	/**
	 * Folder name from the "from" extra; only "Inbox", "Failed" and "Sent" choose a title.
	 */
	private String folder = "";
	private int folderId;
	private ProgressDialog progressDialog;
	private View mFooterView;

	private PullToRefreshListView mPullToRefreshView;
	private LayoutInflater mInflater;
	private MessageAdapter adapter;
	/**
	 * Current page of messages, replaced as a whole on every reload rather than edited in place,
	 * and read directly by MessageAdapter.
	 */
	private ArrayList<MessageBean> arrListMessages;
	private Context context;
	/**
	 * How many messages are loaded. It starts at the account's display count and grows by that
	 * amount per footer tap, so a step of 25 gives 25, 50, 75.
	 */
	private int displayCount;
	private LocalStore localStore;
	private String accountUuid;
	private Account account;
	/**
	 * Kept so onDestroy can unregister the same instance from the store.
	 */
	private LocalStore.LogDBChangeListener listener;
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_list);
		context = this;
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent.
		folderId = intent.getIntExtra("folderId", 0);
		folder = intent.getStringExtra("from");
		initializeActionBar();

		accountUuid = intent.getStringExtra("account_uid");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		// Without a store nothing can be listed, so the activity closes and skips the rest of
		// setup.
		try {
			localStore = account.getLocalStore();
		} catch (MessagingException e) {
			e.printStackTrace();
			finish();
			return;
		}
		displayCount = account.getDisplayCount();
		arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, account.getDisplayCount());

		// The store-change callback reloads with the current displayCount, so a change keeps
		// however many pages the user has expanded.
		listener = new LocalStore.LogDBChangeListener() {
			@Override
			public void onChange() {
				arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, displayCount);
				adapter.notifyDataSetChanged();
			}
		};

		localStore.setLogDbChangeListener(listener);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must run before initializeLayout, which takes mListView from mPullToRefreshView.
		initializePullToRefresh(mInflater, findViewById(android.R.id.content));

		initializeLayout();
		adapter = new MessageAdapter(this, R.layout.sms_list_item);
		mListView.setAdapter(adapter);

		mListView.addFooterView(getFooterView(mListView));
		// The footer text shows the page size, formatted into load_more_messages_fmt.
		updateFooter(String.format(context.getString(R.string.load_more_messages_fmt), displayCount));

	}

	private void initializeActionBar() {

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Matched exactly and case-sensitively; any other folder name leaves the default title.
		if (folder.equals("Inbox"))
			setTitle(getString(R.string.sms_title_inbox));
		else if (folder.equals("Failed"))
			setTitle(getString(R.string.sms_title_failed));
		else if (folder.equals("Sent"))
			setTitle(getString(R.string.sms_title_sent));

	}

	private void initializeLayout() {

		mListView = mPullToRefreshView.getRefreshableView();
		mListView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		mListView.setLongClickable(true);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Inflates the footer once and caches it in mFooterView. onItemClick can then recognise it by
	 * identity, and updateFooter reaches its text through the FooterViewHolder tag.
	 */
	private View getFooterView(ViewGroup parent) {
		if (mFooterView == null) {
			mFooterView = mInflater.inflate(R.layout.message_list_item_footer, parent, false);
			mFooterView.setId(R.layout.message_list_item_footer);

			FooterViewHolder holder = new FooterViewHolder();
			holder.main = (TextView) mFooterView.findViewById(R.id.main_text);
			mFooterView.setTag(holder);
		}
		return mFooterView;
	}

	static class FooterViewHolder {
		public TextView main;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.clear_all_option, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.clear_all:
			// The confirmation dialog appears only when the current page has messages; with an
			// empty list the menu item does nothing.
			if (arrListMessages.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Clear All");
				builder.setMessage("Are you sure want to clear all messages?");

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							// Clears every SMS in this folder for the account; a storage failure
							// is only printed.
							localStore.clearAllSms(folderId, AlraFenApp.app, account);
						} catch (UnavailableStorageException e) {
							e.printStackTrace();
						}

					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.show();
			}

			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Backs the list with arrListMessages rather than the ArrayAdapter's own storage. getCount and
	 * getView read the field, so reassigning it and calling notifyDataSetChanged is how every
	 * reload reaches the screen.
	 */
	private class MessageAdapter extends ArrayAdapter<MessageBean> {

		LayoutInflater mInflater = null;

		public MessageAdapter(Context context, int textViewResourceId) {

			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrListMessages.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call, and each row gets its own delete listener
			// bound to that row's item.
			convertView = mInflater.inflate(R.layout.sms_list_item, null);
			TextView txtFrom = (TextView) convertView.findViewById(R.id.txtFrom);
			TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
			TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
			View chip = convertView.findViewById(R.id.chip);
			chip.setBackgroundColor(account.getChipColor());
			final MessageBean item = arrListMessages.get(position);
			// Unread and read rows take their background colour from the two theme attributes.
			if (!item.isRead()) {
				TypedValue outValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.messageListUnreadItemBackgroundColor, outValue, true);
				convertView.setBackgroundColor(outValue.data);
			} else {
				TypedValue outValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.messageListReadItemBackgroundColor, outValue, true);
				convertView.setBackgroundColor(outValue.data);
			}

			// With a blank contact name, inbound (INBOX) messages show the sender and all other
			// types show the recipient.
			txtFrom.setText(item.getName().equalsIgnoreCase("") ? (item.getMessageType().equals("INBOX") ? item.getFrom() : item
					.getTo()) : item.getName());
			txtMessage.setText(item.getMessage());

			String date = item.getDate();
			// The stored date is epoch milliseconds in string form.
			Date postDate = new Date(Long.parseLong(date));

			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
			String strDate = sdf.format(postDate);
			Date currDt = new Date();
			String strCurrDate = sdf.format(currDt);
			String displayDate;

			// Messages from today show a relative age, older ones the date
			if (strDate.equals(strCurrDate)) {
				// The same-day check compares "dd MMM yy" strings, so anything since local
				// midnight counts as today. Units are whole truncated counts: 45,000 ms gives "45
				// sec ago", 3,599,000 ms gives "59 min ago", and 5,400,000 ms (90 min) gives "1
				// hour ago".
				long diffMSec = new Date().getTime() - postDate.getTime();
				int diffHours = (int) (diffMSec / (1000 * 60 * 60));
				int diffMins = (int) (diffMSec / (1000 * 60));
				int diffSec = (int) (diffMSec / 1000);
				if (diffHours == 0 && diffMins == 0)
					displayDate = diffSec + " sec ago";
				else if (diffHours == 0)
					displayDate = diffMins + " min ago";
				else if (diffHours <= 1)
					displayDate = diffHours + " hour ago";
				else
					displayDate = diffHours + " hours ago";

			} else
				displayDate = strDate;

			txtDate.setText(displayDate);

			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Synced messages offer three choices. Yes deletes on the server and then
					// locally after a non-empty success reply; No deletes only locally; Cancel
					// does nothing.
					if (item.isSynched()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Delete");
						builder.setMessage("Do you want to delete from server too?");

						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteLogsOnServer(item);
							}
						}).setNeutralButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteMessage(item.getId(), folderId);
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
						builder.show();

					} else {
						// Unsynced messages exist only locally, so this dialog offers a local
						// delete or nothing.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Delete");
						builder.setMessage("Do you want to delete?\nThis is not synched yet!");

						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteMessage(item.getId(), folderId);

							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
						builder.show();
					}
				}
			});
			return convertView;

		}

	}

	private void initializePullToRefresh(LayoutInflater inflater, View layout) {
		mPullToRefreshView = (PullToRefreshListView) layout.findViewById(R.id.message_list);
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				checkSMS("pullToRefresh");
			}
		});
	}

	/**
	 * Reloads the first page at the account default size and resets the footer; the adapter check
	 * skips this before onCreate has built the adapter. Only a pull-to-refresh call ends the
	 * refresh animation.
	 */
	private void checkSMS(String from) {
		if (adapter != null) {
			displayCount = account.getDisplayCount();
			arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, displayCount);
			adapter.notifyDataSetChanged();
			updateFooter(String.format(context.getString(R.string.load_more_messages_fmt), account.getDisplayCount()));
		}

		if (from.equals("pullToRefresh"))
			mPullToRefreshView.onRefreshComplete();
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Footer taps load the next page; the identity comparison works because getFooterView
		// always returns one cached view.
		if (view == mFooterView) {
			updateFooter("Loading messages...");
			// With an empty list there is nothing to extend, so it falls back to a plain reload at
			// the default size.
			if (arrListMessages.size() == 0) {
				checkSMS("loadMoreMessages");
			} else {
				// Grows the window by one page, so a step of 25 turns 25 into 50, then reloads
				// from the store.
				displayCount = displayCount + account.getDisplayCount();
				arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, displayCount);
				adapter.notifyDataSetChanged();
				updateFooter(String.format(context.getString(R.string.load_more_messages_fmt), account.getDisplayCount()));
			}
		} else {
			// List positions run one ahead of arrListMessages indices, so position 1 reads index
			// 0.
			String from = arrListMessages.get(position - 1).getFrom();
			String name = arrListMessages.get(position - 1).getName();
			String message = arrListMessages.get(position - 1).getMessage();
			String date = arrListMessages.get(position - 1).getDate();
			int messageId = arrListMessages.get(position - 1).getId();
			// These extra keys must match the ones SMSViewActivity reads, including accountUuid,
			// which differs from the account_uid key this activity reads.
			Intent intent = new Intent(this, SMSViewActivity.class);
			intent.putExtra("From", from);
			intent.putExtra("Name", name);
			intent.putExtra("Message", message);
			intent.putExtra("Date", date);
			intent.putExtra("Id", messageId);
			intent.putExtra("FolderId", folderId);
			intent.putExtra("accountUuid", accountUuid);
			startActivity(intent);
		}

	}

	/**
	 * A null text keeps the current text but still re-checks visibility, and an empty text hides
	 * the label. Does nothing before the footer exists.
	 */
	public void updateFooter(String text) {
		if (mFooterView != null) {
			FooterViewHolder holder = (FooterViewHolder) mFooterView.getTag();

			if (text != null) {
				holder.main.setText(text);
			}

			if (holder.main.getText().length() > 0) {
				holder.main.setVisibility(View.VISIBLE);
			} else {
				holder.main.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The store delete runs off the UI thread, and the reload and notify are posted back to it
	 * because the adapter may only change there. A storage failure is printed and the list is
	 * reloaded anyway.
	 */
	private void deleteMessage(final int messageId, final int folderId) {

		new Thread(new Runnable() {
			public void run() {

				try {
					localStore.deleteMessages(AlraFenApp.app, account, folderId, messageId);
				} catch (UnavailableStorageException e1) {
					e1.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					public void run() {
						if (adapter != null) {
							arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, displayCount);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Shows a blocking progress dialog and sends the message's details to the server on a
	 * background thread. It hands the outcome and the item to deleteHandler, which removes the
	 * local copy after the user acknowledges a non-empty success reply.
	 */
	private void deleteLogsOnServer(final MessageBean item) {

		progressDialog = ProgressDialog.show(this, null, "Please wait...");
		Thread thread = new Thread() {

			// what is 1 for success and 0 for error. These field initialisers run on the calling
			// UI thread when the thread object is built, so the date, saved mobile number and
			// device id are read before start. The date is reformatted from epoch milliseconds to
			// yyyy-MM-dd HH:mm:ss.
			int what = 0;
			String response = "";
			String date = item.getDate();
			Date postDate = new Date(Long.parseLong(date));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String strDate = sdf.format(postDate);
			final String mobileNo = Constants.pref(context).getString("mobile_no", "");
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();

			@Override
			public void run() {

				try {

					Webservice.deleteLogsOnServer(mobileNo, imei, item.getFrom(), item.getTo(), item.getMessage(), strDate,
							item.getMessageType(), "SMS", new Webservice.RegistrationListener() {

								@Override
								public void onSuccess(String code) {
									what = 1;
									response = code;
								}

								@Override
								public void onError(String error) {
									what = 0;
									response = error;
								}
							});

				} catch (Exception e) {
					what = 0;
					response = e.getMessage();
					e.printStackTrace();
				}
				// The message carries whatever what and response hold once the call returns or
				// throws, and a null response leaves obj null. The item travels in the data bundle
				// so the handler can delete it locally.
				Message msg = deleteHandler.obtainMessage();
				if (response != null) {
					msg.obj = response;
				}
				msg.what = what;
				Bundle b = new Bundle();
				b.putParcelable("item", item);
				msg.setData(b);
				deleteHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Runs on the thread that created the activity, and first dismisses the progress dialog
	 * whatever the outcome.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			switch (msg.what) {
			case 0:// ERROR
				// A missing or empty error text is replaced by a generic network message.
				String error = (String) msg.obj;
				if (error == null || error.length() == 0) {
					error = "Network Error, please check connectivity, and retry later!";
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(SMSListActivity.this);
				builder.setTitle("Error!");
				builder.setMessage(error);

				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();

				break;
			case 1:// SUCCESS
				final String response = (String) msg.obj;
				final MessageBean item = msg.getData().getParcelable("item");

				// On success only a non-empty reply shows the dialog. Its Ok button is the only
				// path that deletes the local copy, so an empty reply leaves the message in the
				// list.
				if (response.length() != 0) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(SMSListActivity.this);
					builder1.setTitle("SUCCESS");
					builder1.setMessage(response);
					builder1.setCancelable(false);

					builder1.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteMessage(item.getId(), folderId);
						}
					});

					builder1.show();
				}

				break;

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Returning to the screen resets to the first page at the account default size, dropping
		// pages loaded through the footer.
		displayCount = account.getDisplayCount();
		arrListMessages = localStore.getMessageList(folderId, AlraFenApp.app, account, displayCount);
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		// Unregisters the store listener so the store no longer calls back into this finished
		// activity.
		if (listener != null)
			localStore.removeLogDbChangeListener(listener);
		super.onDestroy();
	}

}
