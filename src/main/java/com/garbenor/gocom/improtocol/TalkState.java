package com.garbenor.gocom.improtocol;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * 实时对话状态: the attributes of one talks or i element. In a Talk the first state holds the
 * talks element itself (type, result, reason, room), each later one a participant.
 * Parcelable, so a list of states can go to the call screens in an Intent.
 */
public class TalkState implements Parcelable {

	public final AttributeHelper mAttris = new AttributeHelper();

	/**
	 * Copies the attributes of the tag the parser is on; the parser is not moved.
	 */
	public TalkState(XmlPullParser parser) {
		mAttris.parserAttribute(parser);
	}

	private TalkState(Parcel in) {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			mAttris.addAttribute(in.readString(), in.readString());
		}
	}

	public String getGuid() {
		return mAttris.getAttributeValue("guid");
	}

	public String getState() {
		return mAttris.getAttributeValue("state");
	}

	public String getMedia() {
		return mAttris.getAttributeValue("media");
	}

	public String getGocomid() {
		return mAttris.getAttributeValue("gocomid");
	}

	public String getName() {
		return mAttris.getAttributeValue("name");
	}

	public void setName(String name) {
		mAttris.addAttribute("name", name);
	}

	/**
	 * The numeric id the media engine knows this participant by.
	 */
	public String getUserid() {
		return mAttris.getAttributeValue("userid");
	}

	public String getRoomId() {
		return mAttris.getAttributeValue("roomid");
	}

	public String getMode() {
		return mAttris.getAttributeValue("mode");
	}

	public String getGroupName() {
		return mAttris.getAttributeValue("groupname");
	}

	public String getGroupId() {
		return mAttris.getAttributeValue("groupid");
	}

	public String getCreatorId() {
		return mAttris.getAttributeValue("creatorid");
	}

	public String getCreatorName() {
		return mAttris.getAttributeValue("creatorname");
	}

	public String getRoomKey() {
		return mAttris.getAttributeValue("roomkey");
	}

	public String getResult() {
		return mAttris.getAttributeValue("result");
	}

	/**
	 * The reason attribute of a failed reply, e.g. "talks is closing" or "already had a talks".
	 */
	public String getFaildReason() {
		return mAttris.getAttributeValue("reason");
	}

	public String getFrom() {
		return mAttris.getAttributeValue("from");
	}

	public String getDuration() {
		return mAttris.getAttributeValue("duration");
	}

	public String getType() {
		return mAttris.getAttributeValue("type");
	}

	public String getTonotify() {
		return mAttris.getAttributeValue("tonotify");
	}

	public String getSdk() {
		return mAttris.getAttributeValue("sdk");
	}

	public String getCreateTime() {
		return mAttris.getAttributeValue("createtime");
	}

	public String getCount() {
		return mAttris.getAttributeValue("count");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written as the number of attributes followed by each name and value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mAttris.getAttributeNames().size());
		for (String name : mAttris.getAttributeNames()) {
			dest.writeString(name);
			dest.writeString(mAttris.getAttributeValue(name));
		}
	}

	public static final Parcelable.Creator<TalkState> CREATOR = new Parcelable.Creator<TalkState>() {

		@Override
		public TalkState createFromParcel(Parcel in) {
			return new TalkState(in);
		}

		@Override
		public TalkState[] newArray(int size) {
			return new TalkState[size];
		}
	};
}
