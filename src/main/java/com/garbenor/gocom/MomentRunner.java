/*
 * Polls a blog service for moment updates on background threads and turns the replies into app
 * events. getHasNewBlogs asks for unseen posts, keeps the highest post id per user in preferences
 * and raises UnreadNewMonent. getMyBlogsNotify fetches reply, like and deletion notices, keeps the
 * newest timestamp per user, and maps each notice to a database save or delete event, pushing
 * Comments_Change in a finally block. Each call starts its own thread and returns at once, and
 * JSON errors are printed and dropped.
 */
package com.garbenor.gocom;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.StringUitls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentRunner {

	public static void getHasNewBlogs(final String parmString) {
		new Thread() {
			public void run() {
				try {
					// 获取未查看的动态
					String url = GoComConnection.getBlogIpPort() + "/WorkShare/service/Blog/getHasNewBlogs?code=" + URLEncoder.encode(parmString);
					String resultstr = HttpUtils.doGetString(url);
					// An empty response ends the thread without raising any event.
					if (TextUtils.isEmpty(resultstr))
						return;
					JSONObject obj = new JSONObject(resultstr);
					// The event fires whenever "result" is true, even if maxid is absent or not
					// larger.
					if (obj.getBoolean("result")) {
						if (obj.has("maxid")) {
							// Only a larger server id replaces the stored one, so it never
							// decreases: stored 12 and server 15 saves 15, server 10 keeps 12.
							if (obj.getInt("maxid") > Integer.parseInt("" + SharedPreferenceManager.getSPValue(null, GCApplication.getLocalUser() + "momentmaxid" , 0))) {
								SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "momentmaxid", obj.getInt("maxid"));
							} 
						}
						AndroidEventManager.getInstance().runEvent(EventCode.UnreadNewMonent);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

	public static void getMyBlogsNotify(final String parmString) {

		new Thread() {
			public void run() {
				try {
					// 获取未查看的评论、点赞（喜欢）
					
					String url = GoComConnection.getBlogIpPort() + "/WorkShare/service/Blog/getMyBlogsNotify?code=" + URLEncoder.encode(parmString);
					String resultstr = HttpUtils.doGetString(url);
					if(TextUtils.isEmpty(resultstr)){
						return;
					}

					JSONObject object = new JSONObject(resultstr);
					JSONArray notifies = object.getJSONArray("notify");
					SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
					// Notices are handled from the last array entry back to the first, so events
					// fire in that reverse order.
					for (int i = notifies.length() - 1; i >= 0; i--) {
						JSONObject obj = notifies.getJSONObject(i);
						long timestemp = obj.getLong("globaltimestamp");

						// Keeps the largest globaltimestamp per user in the "Gocom" file, for
						// example stored 1000 and notice 1200 saves 1200.
						if (timestemp > sp.getLong(GCApplication.getLocalUser() + "momentmaxtimestemp", 0)) {
							sp.edit().putLong(GCApplication.getLocalUser() + "momentmaxtimestemp", timestemp).commit();
						}

						String notifytype = obj.getString("notifytype");

						if (notifytype.equals("deleteblog")) {
							AndroidEventManager.getInstance().runEvent(EventCode.DB_DeleteMoments, GCApplication.getLocalUser(), obj.getString("blogid"), "");
						} else if (notifytype.equals("reply") || notifytype.equals("like")) {

							// A non-numeric replyid or blogid throws NumberFormatException, which
							// the catches do not cover, so later notices are skipped while the
							// finally block still runs.
							GComment gc = new GComment(Integer.parseInt(obj.getString("replyid")));
							gc.setIsReaded(false);
							gc.setM_id(Integer.parseInt(obj.getString("blogid")));
							gc.setTimestemp(timestemp);
							gc.setFrom_userid(obj.getString("fromid"));
							gc.setIsfromself(GCApplication.getLocalUser().equals(obj.getString("fromid")));
							gc.setFrom_username(obj.getString("fromname"));
							if (notifytype.equals("reply")) {
								gc.setTo_userid(obj.getString("touserid"));
								gc.setTo_username(obj.getString("tousername"));
								gc.setContent(StringUitls.escapeReplaceReverse(obj.getString("content")));
								// Comment type is 3 when both touserid and tousername are
								// non-empty, otherwise 1; a like gets 2.
								if (!TextUtils.isEmpty(obj.getString("touserid")) && !TextUtils.isEmpty(obj.getString("tousername"))) {
									gc.setCommentType(3);
								}else{
									gc.setCommentType(1);
								}
							} else if (notifytype.equals("like")) {
								gc.setCommentType(2);
							} 
							// Builds a tagged copy of the original post: text "hi" and image
							// "a.jpg" give "[text]hi[image]a.jpg", and with neither the string
							// stays empty.
							String m_rContent = "";
							if (!TextUtils.isEmpty(obj.optString("originaltext"))) {
								m_rContent = "[text]" + StringUitls.escapeReplaceReverse(obj.optString("originaltext"));
							}
							if (!TextUtils.isEmpty(obj.optString("originalimage"))) {
								m_rContent = m_rContent + "[image]" + obj.optString("originalimage");
							}
							gc.setM_rContent(m_rContent);
							AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveComments, gc, timestemp);
						} else if (notifytype.equals("deletereply") || notifytype.equals("dislike")) {
							// The delete event carries the user, reply id, blog id and the notice
							// timestamp.
							AndroidEventManager.getInstance().runEvent(EventCode.DB_DeleteComments, GCApplication.getLocalUser(),obj.getString("replyid"), obj.getString("blogid"), obj.getLong(("globaltimestamp")));
						}
					}
					

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// Runs after an early return or an error too, so listeners are told to refresh
					// comments after every attempt.
					AndroidEventManager.getInstance().pushEvent(EventCode.Comments_Change);
				}
			};
		}.start();
	}

}
