package com.alrafen.communicator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS row. The date is epoch milliseconds; messageType is INBOX for received messages.
 */
public class MessageBean implements Parcelable {
	private final int id;
	private final String name;
	private final String from;
	private final String to;
	private final String message;
	private final String date;
	private final String messageType;
	private final boolean read;
	private final boolean synched;

	public MessageBean(int id, String name, String from, String to, String message, String date,
			String messageType, boolean read, boolean synched) {
		this.id = id;
		this.name = name;
		this.from = from;
		this.to = to;
		this.message = message;
		this.date = date;
		this.messageType = messageType;
		this.read = read;
		this.synched = synched;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}

	public String getMessageType() {
		return messageType;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isSynched() {
		return synched;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(message);
		dest.writeString(date);
		dest.writeString(messageType);
		dest.writeInt(read ? 1 : 0);
		dest.writeInt(synched ? 1 : 0);
	}

	public static final Parcelable.Creator<MessageBean> CREATOR = new Parcelable.Creator<MessageBean>() {
		@Override
		public MessageBean createFromParcel(Parcel in) {
			return new MessageBean(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0);
		}

		@Override
		public MessageBean[] newArray(int size) {
			return new MessageBean[size];
		}
	};
}
