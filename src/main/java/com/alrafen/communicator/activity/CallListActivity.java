package com.alrafen.communicator.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alrafen.communicator.Account;
import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.CallBean;
import com.alrafen.communicator.Constants;
import com.alrafen.communicator.Preferences;
import com.alrafen.communicator.Webservice;
import com.alrafen.communicator.mail.MessagingException;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.communicator.mail.store.UnavailableStorageException;
import com.alrafen.mobisync.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallListActivity extends K9Activity implements OnItemClickListener {
	private LocalStore localStore;
	private Context context;
	private ListView mListView;
	private CallAdapter adapter;
	private ArrayList<CallBean> arrListCalls;
	private ActionBar mActionBar;
	private TextView mActionBarTitle;
	private TextView mActionBarSubTitle;
	private TextView mActionBarUnread;
	private View mFooterView;
	private LayoutInflater mInflater;
	private String callType;
	private Account account;
	private String accountUuid;
	private int displayCount;
	private PullToRefreshListView mPullToRefreshView;
	private LocalStore.LogDBChangeListener listener;
	private ProgressDialog progressDialog;
	private String imei;
	private String number = "";

	Handler deleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// what 0 means the server delete failed and 1 means it succeeded.
			switch(msg.what) {
			case 0: {
				String response = (String) msg.obj;
				if(response == null || response.length() == 0) {
					response = "Network Error, please check connectivity, and retry later!";
				}
				Builder builder = new Builder(CallListActivity.this);
				builder.setTitle("Error!");
				builder.setMessage(response);
				builder.setNeutralButton("Ok", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}break;

			case 1: {
				final String response = (String) msg.obj;
				final CallBean item = msg.getData().getParcelable("item");
				// When the reply is empty, no dialog is shown and the local entry is not deleted.
				if(response.length() != 0) {
					Builder builder = new Builder(CallListActivity.this);
					builder.setTitle("SUCCESS");
					builder.setMessage(response);
					// Because the dialog cannot be cancelled, the local delete runs only through
					// the Ok button.
					builder.setCancelable(false);
					builder.setNeutralButton("Ok", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteCallLog(item.getId(), item.getFilePath(), item.getCallType(), item.getFrom(), item.getTo());
						}
					});
					builder.show();
				}
			}
			}
		}
	};
	
	// Recording sync status: 0 = not synched, 1 = synching, 2 = synched
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The reply in resp[1] is parsed only when resp[0] is non-null, which uploadOnCloud
			// sets only when the upload call returned without throwing. Any parse failure leaves
			// synched false.
			boolean synched = false;
			String resp[] = (String[]) msg.obj;
			Bundle b = msg.getData();
			try{
				// resp[1] is expected to be a JSON array whose first object carries a boolean
				// "result"; only true marks the recording as synched.
				if(resp[0] != null){
					JSONArray ja = new JSONArray(resp[1]);
					JSONObject jo = ja.getJSONObject(0);
					synched = jo.getBoolean("result");
				}
			}catch (Exception e) {
			}
			try{
				// localStore is fetched lazily in case onCreate could not obtain it.
				if(localStore == null) {
					localStore = account.getLocalStore();
				}
				if(synched) {
					localStore.setRecSynchedStaus(AlraFenApp.app, account, b.getInt("call_id"), 2);
				}else{
					// This text must match the message uploadOnCloud puts in res[1] for
					// FileNotFoundException, or a missing file is treated as an ordinary failure.
					if(resp[1].equalsIgnoreCase("File not found!")) {
						try{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Error");
							builder.setMessage("File is missing!");
							builder.setNeutralButton("OK", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}catch(Exception e) {
							e.printStackTrace();
						}
						localStore.updateFilePathOnNF(AlraFenApp.app, account, b.getInt("call_id"));
					}else{
						// Resetting to 0 shows the cloud button again, so the user can retry the
						// upload.
						localStore.setRecSynchedStaus(AlraFenApp.app, account, b.getInt("call_id"), 0);
					}
				}
			}catch(MessagingException e) {

			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_list);
		context = this;
		Intent intent = getIntent();
		callType = intent.getStringExtra("call_type");
		mActionBar = getSupportActionBar();
		initializeActionBar();
		accountUuid = intent.getStringExtra("account_uid");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		
		try{
			localStore = account.getLocalStore();
		}catch(MessagingException e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		displayCount = account.getDisplayCount();
		arrListCalls = localStore.getCallList(AlraFenApp.app, account, displayCount, callType);

		// The store calls this when the call-log data changes. It reloads with the current
		// displayCount, so loaded pages are kept.
		listener = new LocalStore.LogDBChangeListener() {
			@Override
			public void onChange() {
				arrListCalls = localStore.getCallList(AlraFenApp.app, account, displayCount, callType);
				adapter.notifyDataSetChanged();
			}
		};
		localStore.setLogDbChangeListener(listener);
		
		try{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
			// getDeviceId can throw without the phone-state permission; imei then stays null and
			// is sent that way to the web service.
			imei = telephonyManager.getDeviceId();
		}catch(Exception e){}

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initializePullToRefresh(mInflater, findViewById(android.R.id.content));
		initializeLayout();
		adapter = new CallAdapter(this, R.layout.call_list_item);
		// ListView before API 19 accepts footer views only before setAdapter, so this order must
		// be kept.
		mListView.addFooterView(getFooterView(mListView));
		updateFooter(String.format(context.getString(R.string.load_more_messages_fmt),displayCount));
		mListView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.clear_all_option, menu);
		return true;
	}

	private void initializeActionBar() {
		mActionBar.setDisplayShowCustomEnabled(true);    	
		mActionBar.setCustomView(R.layout.actionbar_custom);

		final View customView = mActionBar.getCustomView();
		mActionBarTitle = (TextView) customView.findViewById(R.id.actionbar_title_first);
		mActionBarSubTitle = (TextView) customView.findViewById(R.id.actionbar_title_sub);
		mActionBarSubTitle.setVisibility(View.GONE);
		mActionBarUnread = (TextView) customView.findViewById(R.id.actionbar_unread_count);
		mActionBarUnread.setVisibility(View.GONE);
		if(callType.equals("ALL")) {
			mActionBarTitle.setText(getString(R.string.call_title_unified));
		}else if(callType.equals("INCOMING")) {
			mActionBarTitle.setText(getString(R.string.call_title_incoming));
		}else if(callType.equals("OUTGOING")) {
			mActionBarTitle.setText(getString(R.string.call_title_outgoing));
		}else if(callType.equals("MISSED")) {
			mActionBarTitle.setText(getString(R.string.call_title_missed));
		}

		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void initializeLayout() {
		mListView  = mPullToRefreshView.getRefreshableView();
		mListView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		mListView.setLongClickable(true);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(this);
	}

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.clear_all:
			// Clear All does nothing on an empty list.
			if(arrListCalls.size() > 0) {
				// Missed calls only offer a full clear (true). Other types choose between the
				// button labelled "Call recordings only" (false) and "All" (true).
				if(callType.equals("MISSED")) {
					Builder builder = new Builder(context);
					builder.setTitle("Clear All");
					builder.setMessage("Are you sure you want to clear logs?");
					builder.setPositiveButton("Ok", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								localStore.clearAllCallLogs(callType,AlraFenApp.app, account, true);
							} catch (UnavailableStorageException e) {
								e.printStackTrace();
							}
						}
					}).setNeutralButton("Cancel", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}else{
					Builder builder = new Builder(this);
					builder.setTitle("Clear All");
					builder.setMessage("Do you want to clear?");
					builder.setPositiveButton("Call recordings only", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								localStore.clearAllCallLogs(callType,AlraFenApp.app, account, false);
							} catch (UnavailableStorageException e) {
								e.printStackTrace();
							}
						}
					}).setNeutralButton("All", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								localStore.clearAllCallLogs(callType, AlraFenApp.app, account, true);
							} catch (UnavailableStorageException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("Cancel", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void initializePullToRefresh(LayoutInflater inflater, View layout) {
		mPullToRefreshView = (PullToRefreshListView) layout.findViewById(R.id.message_list);
		mPullToRefreshView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				checkCallLogs("pullToRefresh");
			}
		});
	}

	private void checkCallLogs(String from) {
		if(adapter != null) {
			displayCount = account.getDisplayCount();
			arrListCalls = localStore.getCallList(AlraFenApp.app, account, displayCount, callType);
			adapter.notifyDataSetChanged();
			updateFooter(String.format(context.getString(R.string.load_more_messages_fmt),account.getDisplayCount()));
		}
		// Only a pull-to-refresh needs onRefreshComplete; without it the refresh indicator stays
		// visible.
		if(from.equals("pullToRefresh")) {
			mPullToRefreshView.onRefreshComplete();
		}
	}
	
	private void moveToExceptionList(final String number) {
		progressDialog = ProgressDialog.show(this, "", "Moving...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The exception list entry is stamped with the current time in 12-hour "hh"
					// form.
					SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy hh:mm");
					Date currDt = new Date();		
					String strCurrDate = sdf.format(currDt);
					localStore.insertExceptionNumbers(number, strCurrDate, AlraFenApp.app, account);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
				CallListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// This reload runs on the UI thread after the insert, so the list reflects
						// the exception list change.
						arrListCalls = localStore.getCallList(AlraFenApp.app, account, account.getDisplayCount(), callType);
						adapter.notifyDataSetInvalidated();
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (view == mFooterView) {
			updateFooter("Loading messages...");
			// With an empty list, the footer only reloads. Otherwise each tap grows the window by
			// one page, e.g. a page size of 25 gives 25, 50, 75.
			if (arrListCalls.size() == 0) {
				checkCallLogs("loadMoreMessages");
			}else{
				displayCount += account.getDisplayCount();
				arrListCalls = localStore.getCallList(AlraFenApp.app, account, displayCount, callType);
				adapter.notifyDataSetChanged();
				// The footer text shows the page size, not the total now loaded.
				updateFooter(String.format(context.getString(R.string.load_more_messages_fmt),account.getDisplayCount()));
			}
		}
	}

	/**
	 * A null text keeps the current label but still updates visibility; an empty label hides the
	 * footer text.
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
	
	static class FooterViewHolder {
		public TextView main;
	}
	
	private class CallAdapter extends ArrayAdapter<CallBean> {
		LayoutInflater mInflater = null;
		public CallAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return arrListCalls.size();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.call_list_item, null);
			TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
			TextView txtCallType = (TextView) view.findViewById(R.id.txtCallType);
			ImageButton btnPlay = (ImageButton) view.findViewById(R.id.btn_play);
			ImageButton btnCloud = (ImageButton) view.findViewById(R.id.btnCloud);
			ImageButton btnDelete = (ImageButton) view.findViewById(R.id.btnDelete);
			ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.progressSync);

			if(callType.equals("ALL"))
				txtCallType.setVisibility(View.VISIBLE);
			else 
				txtCallType.setVisibility(View.GONE);

			TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
			TextView txtCallDuration = (TextView) view.findViewById(R.id.txtDuration);
			View chip = view.findViewById(R.id.chip);
			chip.setBackgroundColor(account.getChipColor());

			final CallBean item = arrListCalls.get(position);
			String name=item.getName();
			// When the name is empty, the row shows the other party's number: "to" for outgoing
			// calls, "from" otherwise.
			txtNumber.setText(name.equalsIgnoreCase("")?item.getCallType().equals("OUTGOING")?item.getTo():item.getFrom():name);
			if(item.isSynched())
				txtNumber.setTextColor(getResources().getColor(android.R.color.black));
			else
				txtNumber.setTextColor(getResources().getColor(android.R.color.darker_gray));

			txtCallType.setText(item.getCallType());
			txtCallDuration.setText(item.getCallDuration());

			String date = item.getCallDate();
			Date postDate = new Date(Long.parseLong(date));
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
			String strDate = sdf.format(postDate);
			Date currDt = new Date();		
			String strCurrDate = sdf.format(currDt);
			String displayDate;
			// Calls from the same calendar day (compared as "dd MMM yy" text) show relative time.
			// For example, 30 s earlier gives "30 sec ago", 45 min gives "45 min ago", 90 min
			// gives diffHours 1 and "1 hour ago", and 3 h gives "3 hours ago". Older calls show
			// the date.
			if(strDate.equals(strCurrDate)){
				long diffMSec = new Date().getTime() - postDate.getTime();
				int diffHours = (int) (diffMSec / (60 * 60 * 1000));
				int diffMins = (int) (diffMSec / (60 * 1000));
				int diffSec = (int) (diffMSec / 1000);

				if(diffHours == 0 && diffMins == 0){
					displayDate = diffSec + " sec ago";
				}else if(diffHours == 0){
					displayDate = diffMins + " min ago";
				}else if(diffHours <=1){
					displayDate = diffHours + " hour ago";
				}else{
					displayDate = diffHours + " hours ago";
				}
			}else{
				displayDate = strDate;
			}
			txtDate.setText(displayDate);

			if(item.getCallType().equalsIgnoreCase("MISSED"))
				txtCallDuration.setVisibility(View.GONE);
			else 
				txtCallDuration.setVisibility(View.VISIBLE);
			
			// A row with a recording shows play and cloud controls driven by its sync status. Rows
			// without one hide both buttons.
			if(item.getFilePath() != null && !item.getFilePath().equals("")) {
				if(item.getRecSynchStatus() == 2) {
					progressbar.setVisibility(View.GONE);
					btnCloud.setVisibility(View.VISIBLE);
					btnCloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_synched));
				}else if(item.getRecSynchStatus() == 0){
					progressbar.setVisibility(View.GONE);
					btnCloud.setVisibility(View.VISIBLE);
					btnCloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_storage));
				}else{
					// Status 1 (upload in progress) shows the spinner in place of the cloud
					// button.
					progressbar.setVisibility(View.VISIBLE);
					btnCloud.setVisibility(View.GONE);
				}

				btnPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(item.getFilePath())), "audio/*");
							startActivity(intent);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				});

				btnCloud.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only status 0 starts an upload. Setting 1 first hides the button and
						// makes delete report "Synching is in progress!" until handler stores the
						// outcome.
						if(item.getRecSynchStatus() == 0) {
							try{
								if(localStore == null) {
									localStore = account.getLocalStore();
								}
								localStore.setRecSynchedStaus(AlraFenApp.app, account, item.getId(), 1);
							}catch(MessagingException e) {
								e.printStackTrace();
							}
							uploadOnCloud(item);
						}
					}
				});
			}else{
				btnCloud.setVisibility(View.GONE);
				btnPlay.setVisibility(View.GONE);
			}

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For rows with a recording, the server-delete option depends on the recording
					// sync status. For other rows it depends on isSynched().
					if(item.getFilePath() != null && !item.getFilePath().equals("")) {
						if(item.getRecSynchStatus() == 2) {
							Builder builder = new Builder(context);
							builder.setTitle("Delete Call Log");
							builder.setMessage("Do you want to delete from server too?");
							builder.setPositiveButton("Yes", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Here the local entry is removed only after the server
									// confirms, through deleteHandler case 1.
									deleteLogsOnServer(item);
								}
							}).setNeutralButton("No", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteCallLog(item.getId(), item.getFilePath(), item.getCallType(), item.getFrom(), item.getTo());
								}
							}).setNegativeButton("Cancel", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}else if(item.getRecSynchStatus() == 0){
							Builder builder = new Builder(context);
							builder.setTitle("Delete Call Log");
							builder.setMessage("Do you want to delete?\nThis is not synched yet!");
							builder.setPositiveButton("Yes", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteCallLog(item.getId(), item.getFilePath(), item.getCallType(), item.getFrom(), item.getTo());
								}
							}).setNegativeButton("No", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}else if(item.getRecSynchStatus() == 1){
							Builder builder = new Builder(context);
							builder.setTitle("Error");
							builder.setMessage("Synching is in progress!");
							builder.setNeutralButton("OK", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}else{
						if(item.isSynched()) {
							Builder builder = new Builder(context);
							builder.setTitle("Delete Call Log");
							builder.setMessage("Do you want to delete from server too?");
							builder.setPositiveButton("Yes", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteLogsOnServer(item);
								}
							}).setNeutralButton("No", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteCallLog(item.getId(), item.getFilePath(), item.getCallType(), item.getFrom(), item.getTo());
								}
							}).setNegativeButton("Cancel", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}else{
							Builder builder = new Builder(context);
							builder.setTitle("Delete Call Log");
							builder.setMessage("Do you want to delete?\nThis is not synched yet!");
							builder.setPositiveButton("Yes", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									deleteCallLog(item.getId(), item.getFilePath(), item.getCallType(), item.getFrom(), item.getTo());
								}
							}).setNegativeButton("No", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}
				}
			});
			return view;
		}

	}

	/**
	 * Removes the recording file and then the database row. For rows that had a recording, it then
	 * offers to add the other party's number to the exception list.
	 */
	private void deleteCallLog(final int callId, final String filePath, final String callType, final String from, final String to) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Failures while deleting the file are swallowed, so the database row is still
					// removed.
					try{
						if(filePath != null && !filePath.equals("")) {
							File file = new File(filePath);
							if(file.exists())
								file.delete();
						}
					}catch(Exception e){}
					localStore.deleteCallLog(AlraFenApp.app, account, callId);					
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}

				CallListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(adapter != null){
							if(filePath != null && !filePath.equals("")) {
								// For outgoing calls the other party is "to"; for all other types
								// it is "from".
								if(callType.equals("OUTGOING"))
									number = to;
								else
									number = from;
								System.out.println("insert number "+number);
								boolean isExpNum = false;
								try {
									isExpNum = localStore.isExpNumber(number, AlraFenApp.app, account);
								} catch (UnavailableStorageException e) {
									e.printStackTrace();
								}
								// The prompt is skipped when the number is already in the
								// exception list.
								if(!isExpNum) {
									Builder builder = new Builder(context);
									builder.setTitle("Move To..");
									builder.setCancelable(false);
									builder.setMessage("Stop recording calls for "+number+" in future.\nMove to ExceptionList?");
									builder.setPositiveButton("Yes", new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											moveToExceptionList(number);
										}
									}).setNegativeButton("No", new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// This reloads with the account's page size, so pages
											// added through the footer are not kept.
											arrListCalls = localStore.getCallList(AlraFenApp.app, account, account.getDisplayCount(), callType);
											adapter.notifyDataSetInvalidated();
										}
									});
									builder.show();	
								}else{
									arrListCalls = localStore.getCallList(AlraFenApp.app, account, account.getDisplayCount(), callType);
									adapter.notifyDataSetInvalidated();
								}
							}else{
								arrListCalls = localStore.getCallList(AlraFenApp.app, account, account.getDisplayCount(), callType);
								adapter.notifyDataSetInvalidated();
							}
						}
					}
				});
			}
		}).start();
	}

	private void deleteLogsOnServer(final CallBean item) {
		progressDialog = ProgressDialog.show(this, null, "Please wait...");
		// These field initializers run on the calling thread when the Thread object is built, so
		// parsing the call date happens before start().
		Thread thread = new Thread() {
			int what = 0;
			String response = "";
			String date = item.getCallDate();
			Date postDate = new Date(Long.parseLong(date));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String strDate = sdf.format(postDate);
			final String mobileNo = Constants.pref(context).getString("mobile_no", "");
			@Override
			public void run() {
				try {
					Webservice.deleteLogsOnServer(mobileNo, imei, item.getFrom(), item.getTo(), 
							item.getCallDuration(), strDate, item.getCallType(), "CALL", 
							new Webservice.RegistrationListener() {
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
				// The message carries whatever what and response hold once deleteLogsOnServer
				// returns. what stays 0 unless onSuccess ran.
				Message msg = deleteHandler.obtainMessage();
				// A null response leaves msg.obj unset, and deleteHandler then shows its default
				// network error text.
				if(response != null)
					msg.obj = response;
				msg.what = what;
				Bundle b = new Bundle();
				b.putParcelable("item", item);
				msg.setData(b);
				deleteHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	private void uploadOnCloud(final CallBean item) {
		String date = item.getCallDate();
		Date postDate = new Date(Long.parseLong(date));
		// The server gets the call time in 24-hour form, in the device's default time zone. For
		// example, a call date of "86400000" in UTC becomes "1970-01-02 00:00:00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String strDate = sdf.format(postDate);
		final String mobileNo = Constants.pref(context).getString("mobile_no", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// res[0] stays null on every failure path and is set to "" only while the upload
				// runs, so handler can tell a completed call from an error. res[1] holds either
				// the server reply or the error text.
				String[] res = {null, "Network Error"};
				try {
					res[0] = "";
					res[1] = Webservice.uploadLogsOnServer(mobileNo, imei, item.getFrom(), item.getTo(), 
							item.getCallDuration(), strDate, item.getCallType(), "CALL", item.getFilePath());
				}catch (ParseException e) {
					res[0] = null;
					res[1] = "Parsing Error";
					e.printStackTrace();
				}catch (FileNotFoundException e) {
					res[0] = null;
					res[1] = "File not found!";
					e.printStackTrace();
				}catch (IOException e) {
					res[0] = null;
					res[1] = "Network Error";
					e.printStackTrace();
				}catch(Exception e) {
					res[0] = null;
					res[1] = e.toString();
				}
				Message msg = handler.obtainMessage();
				msg.obj = res;
				Bundle b = new Bundle();
				b.putInt("call_id", item.getId());
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops the store from calling onChange on this destroyed activity's
		// adapter.
		if (listener != null) {
			localStore.removeLogDbChangeListener(listener);
		}
		super.onDestroy();
	}

}
