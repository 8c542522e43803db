/*
 * Backs a list of important group messages. Each TopMessage carries an XML payload that
 * getStudents pull-parses into an IMPMessage, which holds the sender, send time, group name and a
 * tree of rich-message nodes built by parserPlainDom. getView fills a recycled row from that
 * result: the first content fragment (with links made clickable by getClickableHtml), both
 * timestamps, the avatar and an unread dot. The row's two click areas query the group's encrypted
 * message table. One jumps to the original message in GroupChatActivity; the other builds a
 * ReplyModel and opens the chat for replying.
 */
package com.garbenor.gocom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.ImportMessageActivity;
import com.garbenor.gocom.improtocol.BaseMsg;
import com.garbenor.gocom.improtocol.PlainDomStruct;
import com.garbenor.gocom.improtocol.TopMessage;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.ToastManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportMsgAdapter extends SetBaseAdapter<TopMessage> {
	private Context context;
	private Activity activity;
	private String guid;
	/**
	 * The stored state id for this local user and group, read once in the constructor with a
	 * default of 0. Rows whose TopMessage state id is larger show the unread dot.
	 */
	private int stateid = 0;

	public ImportMsgAdapter(Context context, String guid, Activity ac) {
		this.context = context;
		this.guid = guid;
		activity = ac;
		stateid = (Integer) SharedPreferenceManager
				.getSPValue(
						null,
						"import_msg_stateid" + GCApplication.getLocalUser() + guid,
						0);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled through the ViewHolder tag. Every text and listener set in the try
		// block must be overwritten for each position, which is why the catch block clears them
		// again.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.import_msg_list_item, null);

			viewHolder.userAvatar = (ImageView) convertView
					.findViewById(R.id.user_avater);
			viewHolder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			viewHolder.timeTx = (TextView) convertView
					.findViewById(R.id.time_tx);
			viewHolder.msgContant = (TextView) convertView
					.findViewById(R.id.msg_contant);
			viewHolder.ivRedDot = (TextView) convertView
					.findViewById(R.id.tv_Dot);
			viewHolder.sendName = (TextView) convertView
					.findViewById(R.id.send_name);
			viewHolder.upTime = (TextView) convertView
					.findViewById(R.id.up_time);
			viewHolder.msgLocation = (LinearLayout) convertView
					.findViewById(R.id.msg_location);
			viewHolder.msgReply = (LinearLayout) convertView
					.findViewById(R.id.msg_reply);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		TopMessage topMsg = (TopMessage) getItem(position);
		ByteArrayInputStream bis = new ByteArrayInputStream(topMsg.getMsgData()
				.getBytes());
		try {
			// Any failure from here on, including a null result or an unparsable time, goes to the
			// Throwable catch below. The row's texts and click listeners are then cleared.
			final IMPMessage impm=getStudents(bis, topMsg);
			// msgContent stays null when the parsed message has no content entries.
			String msgContent = null;
			topMsg.setGroupName(impm.getGroupName());
			List<BaseMsg.BaseMsgContent> msgContents = impm.getMsgContents();
			if (msgContents.size() > 0) {
				msgContent = msgContents.get(0).content;
				// Everything from the first "!*~*!" marker onward is dropped from the preview, for
				// example "hello!*~*!x" becomes "hello".
				if (msgContent.contains("!*~*!")) {
					msgContent = msgContent.substring(0, msgContent.indexOf("!*~*!"));
				}
			}
			// With a stored stateid of 5, an item whose state id is 7 shows the dot and an item
			// with state id 5 hides it.
			if(stateid<topMsg.getStateId()){
				viewHolder.ivRedDot.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivRedDot.setVisibility(View.INVISIBLE);
			}
			AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
			avatarHttpPresenter.displayAvatarWithRefresh(context, topMsg.getFrom(), topMsg.getFromName(), null, viewHolder.userAvatar, false);

			viewHolder.userName.setText(topMsg.getFromName());
			viewHolder.sendName.setText(impm.getFromName());
			// The top time is a seconds string, so it is scaled to milliseconds. A non-numeric
			// value throws and the row is cleared by the catch.
			viewHolder.upTime.setText(DateUtils.importantMsgTime(Long.parseLong(topMsg.getTopTime()) * 1000));
			// The send time is "yyyy-MM-dd HH:mm:ss". getLongTime turns it into a seconds string,
			// which is scaled back to milliseconds. If parsing fails, getLongTime returns null and
			// parseLong throws into the catch.
			viewHolder.timeTx.setText(DateUtils.importantMsgTime(Long.parseLong(getLongTime(impm.getSendTime()))* 1000));
			viewHolder.msgContant.setText(getClickableHtml(ExpressionCoding
					.spanMessage(context, msgContent, 0.6f, 0, false, false), viewHolder.msgContant));
			// Copies the payload's sender guid onto the TopMessage so it is kept with the item.
			topMsg.setMsgDataFrom(impm.getFrom());
			viewHolder.msgLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps the server id to the local messageid, then loads every messageid of the
					// table in query order. The index of that id, and the list size, tell
					// GroupChatActivity which message to position on. An unmatched lookup yields
					// "", which normally is not in the list, so the toast is shown.
					String tableName = getTableName(guid);
					ArrayList<String> allMsgIdsList = new ArrayList<String>();
					String msgId = getMsgId(tableName, topMsg.getMsgIdOfServer());
					getAllids(tableName, allMsgIdsList);
					if (!allMsgIdsList.contains(msgId)) {
						ToastManager.getInstance(context).show(R.string.message_no_exit);
					}else {
						int positon = allMsgIdsList.indexOf(msgId);
						GroupChatActivity.launch(activity, guid,
								topMsg.getGroupName(), positon,
								allMsgIdsList.size(), true, msgId);
					}

				}
			});
			viewHolder.msgReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The message is looked up by its server id through the event manager, and the
					// first return parameter is the stored XMessage or null.
					Object obj=AndroidEventManager.getInstance()
							.runEvent(EventCode.DB_ReadMessageByMsgId, guid, topMsg.getMsgIdOfServer(), 2)
							.getReturnParamAtIndex(0);
					if(obj!=null){
						XMessage message=(XMessage) obj;
						long sendTime = Long.parseLong(getLongTime(impm.getSendTime())) * 1000;
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String datetime = format.format(new Date(sendTime));
						String content=null;
						String id=topMsg.getMsgIdOfServer();
						String rootid=topMsg.getMsgIdOfServer();
						// When the stored content is a reply JSON with non-empty content, its id
						// and rootid are taken so the new reply points into the same thread.
						// Otherwise the raw content is used, with id and rootid both equal to the
						// server id.
						if(TextViewLeftProvider.isGoodJson(message.getContent())){
							Gson gson = new Gson();
							ReplyModel replyModel1 = gson.fromJson(message.getContent(), ReplyModel.class);
							if (!TextUtils.isEmpty(replyModel1.getContent())) {
								content=replyModel1.getContent();
								rootid=replyModel1.getRootid();
								id=replyModel1.getId();
							}else {
								content=message.getContent();
							}
						}else {
							content=message.getContent();
						}
						if (content.contains("!*~*!")) {
							content = content.substring(0, content.indexOf("!*~*!"));
						}

						ReplyModel replyModel = new ReplyModel(id, rootid, impm.getFrom(), impm.getFromName(),
								datetime, content, "");
						// The reply draft is handed over through a static field, so it has to be
						// set before GroupChatActivity is launched.
						ImportMessageActivity.topMessageReplyModel=replyModel;
						GroupChatActivity.launch(activity, guid, topMsg.getGroupName(), "3");
					}else {
						ToastManager.getInstance(context).show(R.string.message_no_exit);
					}


				}
			});
		} catch (Throwable e1) {
			// Catches everything, including the null IMPMessage returned for a payload without a
			// grp element, so a single bad item only blanks its row.
			e1.printStackTrace();
			viewHolder.userName.setText("");
			viewHolder.sendName.setText("");
			viewHolder.upTime.setText("");
			viewHolder.timeTx.setText("");
			viewHolder.msgContant.setText("");
			viewHolder.msgLocation.setOnClickListener(null);
			viewHolder.msgReply.setOnClickListener(null);
		}
		return convertView;
	}
	protected String getTableName(String groupId) {
		if(TextUtils.isEmpty(groupId)) {
			return null;
		}
		return "msg" + groupId.replaceAll("-", "").replace("{", "").replace("}", "").replace("@", "_").replace(".", "");
	}
	/**
	 * Returns the messageid of the last matching row, or "" when no row matches or the query
	 * throws. The cursor is always closed.
	 */
	protected String getMsgId(String tableName,String msgIdOfServer) {
		SQLiteDatabase db = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
		Cursor cursor = null;
		String messageId="";
		try {
			cursor = db.query(tableName, new String[] {"messageid"},"msgidofserver == ?", new String[] {msgIdOfServer},null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					messageId = cursor.getString(cursor.getColumnIndex("messageid"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return messageId;
	}
	/**
	 * Appends the messageid of every row to list in the order the query returns them. On an error
	 * the list keeps whatever rows were read before the exception.
	 */
	protected void getAllids(String tableName,ArrayList list) {
		SQLiteDatabase db = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
		Cursor cursor = null;
		String messageId="";
		try {
			cursor = db.query(tableName, new String[] {"messageid"},null, null,null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					messageId = cursor.getString(cursor.getColumnIndex("messageid"));
					list.add(messageId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	/**
	 * Caches the row's child views so findViewById runs only when a new row is inflated.
	 */
	class ViewHolder {
		ImageView userAvatar;
		TextView userName;
		TextView timeTx;
		TextView msgContant;
		TextView sendName;
		TextView upTime;
		TextView ivRedDot;
		LinearLayout msgLocation;
		LinearLayout msgReply;
	}

	/**
	 * 将"yyyy-MM-dd HH:mm:ss"格式的时间转换为秒级时间戳字符串
	 * 
	 * @param time
	 * @return 秒级时间戳，解析失败时为null
	 */
	public String getLongTime(String time) {
		// The first ten digits of the millisecond value equal the seconds for any 13-digit value,
		// for example 1700000000123 gives "1700000000". A null or unparsable input returns null.
		SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Date date;
		String times = null;
		try {
			date = sdr.parse(time);
			long l = date.getTime();
			times = String.valueOf(l).substring(0, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return times;
	}

	/**
	 * 点击内容中的链接，打开相对应的链接
	 * 
	 * @param html
	 * @param textView
	 * @return
	 */
	private CharSequence getClickableHtml(SpannableStringBuilder html,
			TextView textView) {
		// Linkify adds URLSpans to a copy of the text. Each span then gets a ClickableSpan over
		// the same range whose handler dispatches by substring. Because "mailto:" is tested first,
		// then "tel:", then "http", a URL containing several of these takes the first match.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(
				html);
		Linkify.addLinks(spannableString, Linkify.ALL);
		URLSpan[] spans = spannableString.getSpans(0, spannableString.length(),
				URLSpan.class);
		for (int i = 0; i < spans.length; i++) {
			URLSpan span = spans[i];
			int start = spannableString.getSpanStart(span);
			int end = spannableString.getSpanEnd(span);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					// A static flag set elsewhere suppresses exactly one click. The flag is reset
					// and the click is ignored.
					if (ImportMessageActivity.tagOfNotClick) {
						ImportMessageActivity.tagOfNotClick = false;
						return;
					}
					String url = span.getURL();
					if (url.contains("mailto:")) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
					} else if (url.contains("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						context.startActivity(intent);
					} else if (url.contains("http")) {
						try {
							// URLs with "%token%" or "%smartid%" placeholders are pushed as a
							// token event instead of being opened. Other URLs open in the web
							// view, and a context that is not an Activity makes the cast fail,
							// which shows the toast.
							if (url.contains("%token%") || url.contains("%smartid%")) {
								AndroidEventManager.getInstance().pushEvent(
										EventCode.MENU_EVENT_GETTOKEN, "", "", url, "viewclick");
							} else {
								NetAppWebViewActivity.launch((Activity) context, "", url);
							}
						} catch (Exception e) {
							Toast.makeText(context, "URL地址非法，请查验后再试！", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			};

			spannableString.setSpan(clickableSpan, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		return spannableString;
	}
	/**
	 * Start tags before grp are ignored. grp creates the message, copies its attributes and stores
	 * its id on topMsg as the server message id. Inside it, richmsg becomes the root, ranges is
	 * attached to the root, and each range is attached to the latest ranges. The grp end tag
	 * attaches the root to the message. Returns null when no grp element occurs.
	 */
	public IMPMessage getStudents(InputStream inStream,TopMessage topMsg) throws  Throwable {
		XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullFactory.newPullParser();
		// 设置数据源
		parser.setInput(inStream, "UTF-8");
		// 开始解析
		int eventType = parser.getEventType();
		IMPMessage impm2=null;
		PlainDomStruct plainDomRoot=null;
		PlainDomStruct mCurrentRanges=null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:

					String name = parser.getName();
					if ("grp".equals(name)) {
						impm2 = new IMPMessage();
						impm2.setFrom(parser.getAttributeValue(null,
								"from"));
						impm2.setFromName(parser.getAttributeValue(null,
								"fromname"));
						impm2.setSendTime(parser.getAttributeValue(null,
								"datetime"));
						impm2.setGroupName(parser.getAttributeValue(null,
								"groupname"));
						topMsg.setMsgIdOfServer(parser.getAttributeValue(
								null, "id"));
					}
					if (impm2 != null) {
						if(name.equals("richmsg")){
							plainDomRoot=parserPlainDom(null, parser);
						}else if(name.equals("ranges")){
							mCurrentRanges=parserPlainDom(plainDomRoot, parser);
						}else if(name.equals("range")){
							parserPlainDom(mCurrentRanges, parser);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("grp".equals(parser.getName())) {
						impm2.addSubElement(plainDomRoot);
					}
					break;
			}
			// 进入下一个元素并触发相应事件
			eventType = parser.next();
		}
		return impm2;
	}
	/**
	 * richmsg and range read their attributes, while ranges reads none. ranges and range are
	 * attached to a non-null parent, and any other element name yields an unattached empty node.
	 */
	protected PlainDomStruct parserPlainDom(PlainDomStruct parent,XmlPullParser parser){
		String elementName=parser.getName();
		PlainDomStruct plainDomStruct=new PlainDomStruct(elementName);
		if(elementName.equals("richmsg")){
			plainDomStruct.mAttris.parserAttribute(parser);
		}else if(elementName.equals("ranges")){
			if(parent!=null)
			parent.addChildElement(plainDomStruct);
		}else if(elementName.equals("range")){
			plainDomStruct.mAttris.parserAttribute(parser);
			String string = plainDomStruct.mAttris.getAttributeValue("content");
			if(!TextUtils.isEmpty(string)){
				plainDomStruct.mAttris.removeAttribute("content");
				// 纯空白内容用占位符替换换行和空格
				if(string.replace("\n", "").replace(" ", "").trim().length()==0){
					plainDomStruct.mAttris.addAttribute("content", string.replace("\n", "%$#ENTER@!@").replace(" ", "%$#SPACE@!@"));
				}else{
					plainDomStruct.mAttris.addAttribute("content", string);
				}
			}
			if(parent!=null){
				parent.addChildElement(plainDomStruct);
			}
		}
		return plainDomStruct;
		}
	/**
	 * Carries the grp element's attributes. The content list read by getView comes from BaseMsg
	 * through addSubElement, not from the content field, and toXML returns null.
	 */
	public class IMPMessage extends BaseMsg{
		String from;//发送者guid
		String fromName;
		String sendTime;
		String groupName;
		String content;

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String toXML() {
			return null;
		}
		public String getFromName() {
			return fromName;
		}

		public void setFromName(String fromName) {
			this.fromName = fromName;
		}

		public String getSendTime() {
			return sendTime;
		}

		public void setSendTime(String sendTime) {
			this.sendTime = sendTime;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String grpName) {
			this.groupName = grpName;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}


}
