/*
 * Renders the server-pushed business messages of a chat screen: HTML cards, image cards, text
 * cards and composite multi-article cards, each chosen by the message type. getView inflates a new
 * layout on every call and fills it from the message's ext string fields. HTML images load through
 * an URL-to-SoftReference cache that lives on the hosting ChatActivity and is shared by all
 * messages. Clicks and long clicks are forwarded to the listener given to the constructor or
 * pushed as AndroidEventManager events. Views carry their message, or a map of message and
 * composite item, in their tag so that onClick and onLongClick can rebuild the context.
 */
package com.garbenor.im.messageviewprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.ToastManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as both the click and the long-click handler for the card views it builds, telling them
 * apart by view id and by what the tag holds.
 */
public class BizViewProvider extends CommonViewProvider implements
		View.OnClickListener {

	/**
	 * Used for resources, toasts and starting activities from composite item clicks.
	 */
	Context mContext;
	/**
	 * The same object as mContext, kept as ChatActivity so its urlToDrawable image cache can be
	 * used.
	 */
	ChatActivity chatActivity;

	/**
	 * The context must be a ChatActivity, because the cast throws ClassCastException for any other
	 * context.
	 */
	public BizViewProvider(IMMessageViewProvider.OnViewClickListener viewClickListener, Context context) {
		super(viewClickListener);
		chatActivity = (ChatActivity) context;
		mContext = context;
	}

	/**
	 * Any other message type is left to other providers.
	 */
	@Override
	public boolean acceptHandle(XMessage m) {
		return m.getType() == XMessage.TYPE_BIZ_HTML
				|| m.getType() == XMessage.TYPE_BIZ_IMAGE
				|| m.getType() == XMessage.TYPE_BIZ_TEXT
				|| m.getType() == XMessage.TYPE_BIZ_COMPOSITE;
	}

	/**
	 * Does not reuse convertView: each call inflates a fresh layout for the type, so callers
	 * always get a new view, and a type outside the four accepted ones returns the passed
	 * convertView unchanged.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(XMessage m, View convertView, ViewGroup parent) {

		// The cast holds only for GCMessage instances, which is what the ext string accessors
		// below need.
		GCMessage gc = (GCMessage) m;
		if (gc.getType() == XMessage.TYPE_BIZ_HTML) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_html, null);
			LinearLayout lLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.html_linearlayout);
			lLinearLayout.setTag(gc);
			lLinearLayout.setOnLongClickListener(this);

			TextView title = (TextView) convertView
					.findViewById(R.id.title_textview);
			TextView body = (TextView) convertView
					.findViewById(R.id.boby_textview);

			// The title and body are both parsed as HTML; each img tag calls the ImageGetter below
			// with its src URL.
			title.setTextSize(15);
			title.setText(Html.fromHtml(gc.getExtString(0),
					new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(final String imageUrl) {
							// A cache hit needs both a map entry and a SoftReference that the
							// collector has not cleared, so both are checked before get() is
							// trusted.
							Drawable drawable = null;
							if (chatActivity.urlToDrawable.get(imageUrl) != null
									&& chatActivity.urlToDrawable.get(imageUrl).get() != null) {
								drawable = chatActivity.urlToDrawable
										.get(imageUrl).get();
							} else {
								final ArrayList<Drawable> drawables = new ArrayList<Drawable>();
								// On a miss the download runs off the UI thread; this getter
								// returns at once, and the picture only appears after
								// onPostExecute runs.
								AsyncTask<String, Void, Drawable> asyncTask = new AsyncTask<String, Void, Drawable>() {

									@Override
									protected Drawable doInBackground(
											String... params) {
										// The stream is closed in finally even when decoding
										// fails; a malformed URL or IO error is printed and yields
										// null.
										try {
											InputStream in = new URL(params[0])
													.openStream();
											try {
												return Drawable.createFromStream(
														in, "image.jpg");
											} finally {
												in.close();
											}
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}

										return null;
									}

									@Override
									protected void onPostExecute(
											Drawable result) {
										super.onPostExecute(result);

										// A null result, from any failed download or decode,
										// leaves the text as rendered and puts nothing in the
										// cache, so a later render tries the download again.
										if (result != null) {
											// re-render the title now that the image is loaded
											title.setText(Html
													.fromHtml(
															gc.getExtString(0),
															new Html.ImageGetter() {

																@Override
																public Drawable getDrawable(
																		String source) {
																	// Images other than the one just downloaded come
																	// from the shared cache, or stay blank when missing
																	// or already collected.
																	if (!imageUrl.equals(source)) {
																		return chatActivity.urlToDrawable.get(source) != null
																				? chatActivity.urlToDrawable.get(source).get()
																				: null;
																	}
																	// A Drawable starts with empty bounds, so without
																	// setting them to the intrinsic size the span would
																	// draw nothing.
																	result.setBounds(
																			0,
																			0,
																			result.getIntrinsicWidth(),
																			result.getIntrinsicHeight());

																	return result;
																}
															}, null));
											// Stored after the re-render, so other messages that
											// use the same URL get it from the cache instead of
											// downloading it again.
											chatActivity.urlToDrawable
													.put(imageUrl,
															new SoftReference<Drawable>(
																	result));
										}
									}

								};

								// Each HTML parse starts one task per uncached image URL; two
								// cards that show the same image before either finishes both
								// download it.
								asyncTask.execute(imageUrl);

								if (drawables.size() != 0) {

									drawables
											.get(0)
											.setBounds(
													0,
													0,
													drawables.get(0)
															.getIntrinsicWidth(),
													drawables.get(0)
															.getIntrinsicHeight());
									drawable = drawables.get(0);
								}

							}
							return drawable;
						}
					}, null));
			body.setTextSize(10);
			// The body uses the same cache-then-download scheme as the title but reads ext string
			// 1 and re-renders the body view.
			body.setText(Html.fromHtml(gc.getExtString(1),
					new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(final String imageUrl) {
							Drawable drawable = null;
							if (chatActivity.urlToDrawable.get(imageUrl) != null
									&& chatActivity.urlToDrawable.get(imageUrl).get() != null) {
								drawable = chatActivity.urlToDrawable
										.get(imageUrl).get();
							} else {

								final ArrayList<Drawable> drawables = new ArrayList<Drawable>();
								AsyncTask<String, Void, Drawable> asyncTask = new AsyncTask<String, Void, Drawable>() {

									@Override
									protected Drawable doInBackground(
											String... params) {
										try {
											InputStream in = new URL(params[0])
													.openStream();
											try {
												return Drawable.createFromStream(
														in, "image.jpg");
											} finally {
												in.close();
											}
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}

										return null;
									}

									@Override
									protected void onPostExecute(
											Drawable result) {
										super.onPostExecute(result);

										if (result != null) {
											body.setText(Html
													.fromHtml(
															gc.getExtString(1),
															new Html.ImageGetter() {

																@Override
																public Drawable getDrawable(
																		String source) {
																	if (!imageUrl.equals(source)) {
																		return chatActivity.urlToDrawable.get(source) != null
																				? chatActivity.urlToDrawable.get(source).get()
																				: null;
																	}
																	result.setBounds(
																			0,
																			0,
																			result.getIntrinsicWidth(),
																			result.getIntrinsicHeight());

																	return result;
																}
															}, null));
											chatActivity.urlToDrawable
													.put(imageUrl,
															new SoftReference<Drawable>(
																	result));
										}
									}

								};
								asyncTask.execute(imageUrl);

								if (drawables.size() != 0) {

									drawables
											.get(0)
											.setBounds(
													0,
													0,
													drawables.get(0)
															.getIntrinsicWidth(),
													drawables.get(0)
															.getIntrinsicHeight());
									drawable = drawables.get(0);
								}
							}
							return drawable;
						}
					}, null));
			ImageView imageView_title = (ImageView) convertView
					.findViewById(R.id.title_imageview);

			// The link button always forwards clicks with the message tag, while the whole card is
			// clickable only when ext string 2 slot 0 is not empty.
			ImageButton imageButton_url = (ImageButton) convertView
					.findViewById(R.id.goUrl_imageButton);
			imageButton_url.setTag(gc);
			imageButton_url.setOnClickListener(this);

			if (!TextUtils.isEmpty(gc.getExtString2(0))) {
				lLinearLayout.setOnClickListener(this);
			}
		} else if (gc.getType() == XMessage.TYPE_BIZ_IMAGE) {
			// The one viewHolder field is reused for every image card: its views are reassigned
			// here before onUpdateView reads them.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_image, null);
			// 创建viewholder
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.imageview);
			viewHolder.mContentView = (TextView) convertView
					.findViewById(R.id.boby_textview);
			viewHolder.mtitle = (RelativeLayout) convertView
					.findViewById(R.id.tv_title);
			viewHolder.mClick = (TextView) convertView
					.findViewById(R.id.tv_click);

			LinearLayout lLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.image_linearlayout);
			lLinearLayout.setTag(gc);
			lLinearLayout.setOnLongClickListener(this);

			TextView title = (TextView) convertView
					.findViewById(R.id.title_textview);
			TextView body = (TextView) convertView
					.findViewById(R.id.boby_textview);

			TextView from = (TextView) convertView.findViewById(R.id.from);
			View line = convertView.findViewById(R.id.line);
			line.setVisibility(View.VISIBLE);

			// An empty scene type or "msg" hides the source label; any other value such as "news"
			// is shown after the from string in 【】 brackets.
			if (!TextUtils.isEmpty(m.getSceneType())
					&& !"msg".equals(m.getSceneType())) {
				from.setVisibility(View.VISIBLE);
				from.setText(mContext.getResources().getString(R.string.from)
						+ "【" + m.getSceneType() + "】");
			} else {
				from.setVisibility(View.GONE);
			}
			title.setText(gc.getExtString(0));
			body.setText(gc.getExtString(1));
			// valueOf("END") gives the same constant as TruncateAt.END.
			body.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

			lLinearLayout.setOnClickListener(this);

			// Ext string 2 slot 1 holds the card image URL; an empty value hides the image.
			String imaStr = gc.getExtString2(1);
			if (TextUtils.isEmpty(imaStr)) {
				viewHolder.mImageView.setVisibility(View.GONE);
			} else {
				// split drops trailing empty strings, so "a/custompics/" gives one part and hides
				// the image, while "a/custompics/b.png" gives two parts and loads it.
				if (imaStr.contains("custompics/")) {
					String[] strTemp = imaStr.split("custompics/");

					if (strTemp.length < 2) {
						viewHolder.mImageView.setVisibility(View.GONE);
					} else {
						onUpdateView(viewHolder, m);
					}

				} else {
					onUpdateView(viewHolder, m);
				}
			}
		} else if (gc.getType() == XMessage.TYPE_BIZ_TEXT) {
			// Text cards show plain text, with no HTML parsing.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_text, null);

			LinearLayout lLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.text_linearlayout);
			lLinearLayout.setTag(gc);
			lLinearLayout.setOnLongClickListener(this);

			TextView title = (TextView) convertView
					.findViewById(R.id.title_textview);
			TextView body = (TextView) convertView
					.findViewById(R.id.boby_textview);
			title.setText(gc.getExtString(0));

			// Only the exact tag "<br/>" becomes a line break; the body is then cut to three lines
			// with an ellipsis.
			body.setText(gc.getExtString(1).replace("<br/>", "\n"));
			body.setLines(3);
			body.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

			if (!TextUtils.isEmpty(gc.getExtString2(0))) {
				lLinearLayout.setOnClickListener(this);
			}

		} else if (gc.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
			// Ext string 0 holds a serialized CompositeMsgItem whose child list has the head
			// article at index 0 and the further articles after it; the list must not be empty,
			// since get(0) is read next.
			CompositeMsgItem compositeMsgItem = (CompositeMsgItem) StringUitls
					.getObjectFromString(gc.getExtString(0));

			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_composite, null);
			LinearLayout ll_container = (LinearLayout) convertView
					.findViewById(R.id.ll_container);
			LinearLayout ll_head = (LinearLayout) convertView
					.findViewById(R.id.ll_head);
			CompositeMsgItem compositeHead = compositeMsgItem
					.getCompositeMsgItems().get(0);
			Map mapHead = new HashMap();
			mapHead.put("gcHead", gc);
			mapHead.put("compositeHead", compositeHead);
			// The head tag is a map under the keys "gcHead" and "compositeHead", which onClick and
			// onLongClick read back when the id is ll_head.
			ll_head.setTag(mapHead);
			ll_head.setOnLongClickListener(this);

			TextView tv = (TextView) convertView
					.findViewById(R.id.title_textview);
			tv.setText(compositeMsgItem.getCompositeMsgItems().get(0).getTitle());
			ImageView headImage = (ImageView) convertView
					.findViewById(R.id.imageview);
			TextView from = (TextView) convertView.findViewById(R.id.from);
			View line = convertView.findViewById(R.id.line);
			// Unlike image cards, composite cards hide the divider line along with the source
			// label when the scene type is empty or "msg".
			if (!TextUtils.isEmpty(m.getSceneType())
					&& !"msg".equals(m.getSceneType())) {
				line.setVisibility(View.VISIBLE);
				from.setVisibility(View.VISIBLE);
				from.setText(mContext.getResources().getString(R.string.from)
						+ "【" + m.getSceneType() + "】");
			} else {
				from.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
			}

			CompositeMsgItem cmiHead = compositeMsgItem
					.getCompositeMsgItems().get(0);
			ll_head.setOnClickListener(this);
			loadImage(headImage, cmiHead);
			View contentViewTemp = null;
			RelativeLayout re_item = null;
			ImageView imageView = null;
			int mSize = compositeMsgItem.getCompositeMsgItems().size();
			// One row per article after the head: with 3 items, rows are built for indexes 1 and
			// 2, and with only a head no rows are added.
			for (int i = 1; i < mSize; i++) {
				contentViewTemp = LayoutInflater.from(convertView.getContext())
						.inflate(R.layout.message_bizitems, null);
				re_item = (RelativeLayout) contentViewTemp
						.findViewById(R.id.itemrelativelayout);

				TextView tvitemtitle = (TextView) contentViewTemp
						.findViewById(R.id.tvitemtitle);
				tvitemtitle.setText(compositeMsgItem.getCompositeMsgItems()
						.get(i).getTitle());

				TextView tvitemcontent = (TextView) contentViewTemp
						.findViewById(R.id.tvitemcontent);
				tvitemcontent.setVisibility(View.GONE);

				imageView = (ImageView) contentViewTemp
						.findViewById(R.id.ivitem);

				final CompositeMsgItem cmi = compositeMsgItem
						.getCompositeMsgItems().get(i);

				// Rows are tagged with a map under "gc" and "cmi", which the row listener below
				// and onLongClick's itemrelativelayout branch read back.
				Map map = new HashMap();
				map.put("gc", gc);
				map.put("cmi", cmi);

				re_item.setTag(map);
				re_item.setOnLongClickListener(this);
				re_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map map = (HashMap) v.getTag();
						final CompositeMsgItem cmi = (CompositeMsgItem) map
								.get("cmi");
						GCMessage gcMessage = (GCMessage) map.get("gc");
						// The item map is announced before routing, so listeners of
						// GET_COMPOSITE_ITEM get it even when the URL cannot be opened.
						AndroidEventManager.getInstance().pushEvent(
								EventCode.GET_COMPOSITE_ITEM, map);

						String androidUrl = cmi.getAndroidUrl();
						String pcUrl = cmi.getUrl();
						String iosUrl = cmi.getIosUrl();

						// Routing depends only on the Android URL; the PC and iOS URLs are used
						// only to decide on the transfer option.
						if (!TextUtils.isEmpty(androidUrl)) {
							String url = androidUrl;
							// An intent-scheme URL is parsed into an Intent whose component and
							// selector are cleared, so it can only resolve by implicit matching; a
							// parse or launch failure shows a toast.
							if (url.startsWith("intent")) {
								try {
									Intent LaunchIntent = Intent
											.parseUri(url, 0);
									LaunchIntent
											.addCategory(Intent.CATEGORY_BROWSABLE);
									LaunchIntent.setComponent(null);
									LaunchIntent.setSelector(null);
									LaunchIntent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mContext.startActivity(LaunchIntent);
								} catch (Exception e) {
									e.printStackTrace();
									ToastManager.getInstance(mContext).show(
											"找不到跳转的目标软件");
								}
							} else if (url.contains("%token%")
									|| url.contains("%smartid%")) {

								// URLs with a %token% or %smartid% placeholder go through a token
								// request event, marked "biz" for single chats and "grp" for
								// anything else.
								if (gcMessage.getFromType() == XMessage.FROMTYPE_SINGLE) {
									AndroidEventManager
											.getInstance()
											.pushEvent(
													EventCode.MENU_EVENT_GETTOKEN,
													cmi.getMsgUserId(),
													cmi.getMsgUserName(),
													url, "viewclick", "biz");
								} else {
									AndroidEventManager
											.getInstance()
											.pushEvent(
													EventCode.MENU_EVENT_GETTOKEN,
													cmi.getMsgUserId(),
													cmi.getMsgUserName(),
													url, "viewclick", "grp");
								}
							} else {
								// Messages from a non-"msg" scene open the web view without the
								// transfer option.
								if (!TextUtils.isEmpty(gc.getSceneType())
										&& !"msg"
												.equals(gc.getSceneType())) {

									AndroidEventManager.getInstance()
											.pushEvent(EventCode.START_WEBVIEW,
													"", url);
								} else {
									// Here the Android URL holds no placeholder, so the result
									// depends on the PC and iOS URLs.
									if (isCanTransfer(pcUrl, url, iosUrl)) {
										AndroidEventManager
												.getInstance()
												.pushEvent(
														EventCode.START_WEBVIEW,
														"", url,
														"showTransfer");
									} else {
										AndroidEventManager.getInstance()
												.pushEvent(EventCode.START_WEBVIEW,
														"", url);
									}
								}

							}

						} else {
							// An item with no Android URL only shows a toast.
							ToastManager.getInstance(mContext).show(
									"该资讯只能在PC端查看");
						}

					}
				});

				loadImage(imageView, cmi);

				// The last row hides its bottom divider: with 3 items the row for index 2 does.
				if (i == mSize - 1) {
					contentViewTemp.findViewById(R.id.view)
							.setVisibility(View.GONE);
				}

				ll_container.addView(contentViewTemp);
			}
		}

		return convertView;
	}

	/**
	 * Returns false when any non-empty URL contains %smartid% or %token%, otherwise true; for
	 * example, a PC URL "x?t=%token%" gives false even when the other two are empty.
	 */
	public boolean isCanTransfer(String pcUrl, String androidUrl, String iosUrl) {
		boolean mResullt = true;

		if (!TextUtils.isEmpty(pcUrl)) {
			if (pcUrl.contains("%smartid%") || pcUrl.contains("%token%")) {
				mResullt = false;
			}
		}

		if (!TextUtils.isEmpty(androidUrl)) {
			if (androidUrl.contains("%smartid%")
					|| androidUrl.contains("%token%")) {
				mResullt = false;
			}
		}

		if (!TextUtils.isEmpty(iosUrl)) {
			if (iosUrl.contains("%smartid%") || iosUrl.contains("%token%")) {
				mResullt = false;
			}
		}
		return mResullt;
	}

	/**
	 * Returns false when no listener is set, so the long click goes unhandled.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handle = false;

		if (mOnViewClickListener != null) {
			// Composite rows and heads pass their article as the last argument; every other card
			// passes its tagged message and 0.
			if (v.getId() == R.id.itemrelativelayout) {
				Map map = (HashMap) v.getTag();
				CompositeMsgItem cmi = (CompositeMsgItem) map.get("cmi");
				GCMessage gc = (GCMessage) map.get("gc");
				handle = mOnViewClickListener.onViewLongClicked(gc, v.getId(),
						v, cmi);
			} else if (v.getId() == R.id.ll_head) {
				Map map = (HashMap) v.getTag();
				CompositeMsgItem compositeHead = (CompositeMsgItem) map
						.get("compositeHead");
				GCMessage gc = (GCMessage) map.get("gcHead");
				handle = mOnViewClickListener.onViewLongClicked(gc, v.getId(),
						v, compositeHead);
			} else {
				handle = mOnViewClickListener.onViewLongClicked(
						(XMessage) v.getTag(), v.getId(), v, 0);
			}
		}

		return handle;
	}

	/**
	 * Only the trimmed image URL of the item decides what is shown: blank hides the view, anything
	 * else is loaded by ApplicationPresenter.
	 */
	private void loadImage(ImageView headImage, CompositeMsgItem cmi) {
		GCMessage msgTemp = new GCMessage(cmi.getMsgId(), XMessage.TYPE_BIZ_COMPOSITE);
		msgTemp.setFromSelf(false);
		msgTemp.setUserName(cmi.getMsgUserName());
		msgTemp.setUserId(cmi.getMsgUserId());
		msgTemp.setContent(cmi.getTitle());
		msgTemp.setExtString2(cmi.getImageurl());
		msgTemp.setExtString2Next(cmi.getImageurl());
		if (TextUtils.isEmpty(cmi.getImageurl().trim())) {
			headImage.setVisibility(View.GONE);
		} else {
			ApplicationPresenter.displayCommonImage(headImage.getContext(),
					cmi.getImageurl().trim(), headImage);
		}
	}

	/**
	 * Does nothing when no listener is set, not even the head event.
	 */
	@Override
	public void onClick(View v) {
		if (mOnViewClickListener != null) {

			// A head click pushes GET_COMPOSITE_HEAD with the head article before the listener is
			// told.
			if (v.getId() == R.id.ll_head) {
				Map map = (HashMap) v.getTag();
				CompositeMsgItem compositeHead = (CompositeMsgItem) map
						.get("compositeHead");
				GCMessage gc = (GCMessage) map.get("gcHead");
				AndroidEventManager.getInstance().pushEvent(
						EventCode.GET_COMPOSITE_HEAD, compositeHead);
				mOnViewClickListener.onViewClicked(gc, v.getId());
			} else {
				// Cards tagged with their message forward it with the clicked view id, which is
				// the HTML link button or a card layout.
				if (v.getTag() instanceof XMessage) {
					mOnViewClickListener.onViewClicked((XMessage) v.getTag(),
							v.getId());
				} else if (v.getTag(v.getId()) instanceof Btns) {
					mOnViewClickListener.onStatusMsgButtonClicked(
							(Btns) v.getTag(v.getId()),
							(XMessage) v.getTag(R.string.status_msg_tag));
				}
			}

		}

	}

	/**
	 * Read state is a boolean in shared preferences keyed by the message id, and defaults to false
	 * when the key is absent.
	 */
	private boolean isRead(XMessage m) {
		boolean isRead = SharedPreferenceManager.getSharedPreferences(
				chatActivity).getBoolean(m.getId(), false);
		return isRead;
	}

	/**
	 * Extra views of an image card on top of the common holder.
	 */
	protected static class BizViewHolder extends CommonViewHolder {
		public ImageView mImageView;
		public TextView mContentView;
		public RelativeLayout mtitle;
		public TextView mClick;
	}

	BizViewHolder viewHolder = new BizViewHolder();

	@SuppressLint("NewApi")
	@Override
	protected void onUpdateView(CommonViewHolder viewHolder, XMessage m) {
		// The holder must be a BizViewHolder, or the cast throws.
		BizViewHolder mviewHolder = (BizViewHolder) viewHolder;
		if (mviewHolder.mImageView != null) {
			String imaStr = ((GCMessage) m).getExtString2(1);
			// The literal text "null" is treated like an empty URL and hides the image.
			if (!TextUtils.isEmpty(imaStr) && !"null".equals(imaStr)) {
				ApplicationPresenter.displayCommonImage(
						mviewHolder.mImageView.getContext(), imaStr,
						mviewHolder.mImageView);
			} else {
				mviewHolder.mImageView.setVisibility(View.GONE);
			}

		}
	}

	String nextUrl;
}
