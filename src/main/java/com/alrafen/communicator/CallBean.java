package com.alrafen.communicator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call log row. The date is epoch milliseconds; recSynchStatus is 0 (recording not synched),
 * 1 (synching) or 2 (synched).
 */
public class CallBean implements Parcelable {
	private final int id;
	private final String name;
	private final String from;
	private final String to;
	private final String callType;
	private final String callDuration;
	private final String callDate;
	private final String filePath;
	private final int recSynchStatus;
	private final boolean synched;

	public CallBean(int id, String name, String from, String to, String callType, String callDuration,
			String callDate, String filePath, int recSynchStatus, boolean synched) {
		this.id = id;
		this.name = name;
		this.from = from;
		this.to = to;
		this.callType = callType;
		this.callDuration = callDuration;
		this.callDate = callDate;
		this.filePath = filePath;
		this.recSynchStatus = recSynchStatus;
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

	public String getCallType() {
		return callType;
	}

	public String getCallDuration() {
		return callDuration;
	}

	public String getCallDate() {
		return callDate;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getRecSynchStatus() {
		return recSynchStatus;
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
		dest.writeString(callType);
		dest.writeString(callDuration);
		dest.writeString(callDate);
		dest.writeString(filePath);
		dest.writeInt(recSynchStatus);
		dest.writeInt(synched ? 1 : 0);
	}

	public static final Parcelable.Creator<CallBean> CREATOR = new Parcelable.Creator<CallBean>() {
		@Override
		public CallBean createFromParcel(Parcel in) {
			return new CallBean(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() != 0);
		}

		@Override
		public CallBean[] newArray(int size) {
			return new CallBean[size];
		}
	};
}
