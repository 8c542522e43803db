package com.garbenor.im;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.gocom.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The messages of a chat screen, time rows included, in the order shown. Each message is drawn by
 * the first provider added whose acceptHandle takes it, else by the default provider; every
 * provider has a row type of its own. Messages are also found by their local id (findItem) and,
 * once the server has given one, by the server's id (findTargetItem), which revokes use. A message
 * whose id is the one the screen was opened at is shown highlighted, unless told not to.
 */
public class IMMessageAdapter extends BaseAdapter {

	private static final int HIGHLIGHT_COLOR = 0xfffff3c4;

	protected Context mContext;
	private String mHighlightId;
	private boolean mIsHideLight;

	private List<XMessage> mListMessage = new ArrayList<XMessage>();
	private Map<String, XMessage> mMapIdToMessage = new HashMap<String, XMessage>();
	private Map<String, XMessage> mMapTargetToMessage = new HashMap<String, XMessage>();

	private List<IMMessageViewProvider> mListProvider = new ArrayList<IMMessageViewProvider>();
	private IMMessageViewProvider mDefaultProvider;

	/**
	 * The message each row view last showed; a view the list holds on screen has a parent.
	 */
	private Map<View, XMessage> mMapViewToMessage = new WeakHashMap<View, XMessage>();

	/**
	 * @param msgId the id of the message to highlight, or null
	 * @param isHideLight true to show that message like the others
	 */
	public IMMessageAdapter(Context context, String msgId, boolean isHideLight) {
		mContext = context;
		mHighlightId = msgId;
		mIsHideLight = isHideLight;
	}

	public void addIMMessageViewProvider(IMMessageViewProvider provider) {
		mListProvider.add(provider);
	}

	/**
	 * Draws the messages no added provider takes.
	 */
	public void setDefaultIMMessageViewProvider(IMMessageViewProvider provider) {
		mDefaultProvider = provider;
	}

	public void clearIMMessageViewProvider() {
		mListProvider.clear();
		mDefaultProvider = null;
	}

	public void addItem(XMessage m) {
		mListMessage.add(m);
		addIds(m);
		notifyDataSetChanged();
	}

	public void addAllItem(List<XMessage> listMessage) {
		mListMessage.addAll(listMessage);
		for (XMessage m : listMessage) {
			addIds(m);
		}
		notifyDataSetChanged();
	}

	public void addAllItem(int nIndex, List<XMessage> listMessage) {
		mListMessage.addAll(nIndex, listMessage);
		for (XMessage m : listMessage) {
			addIds(m);
		}
		notifyDataSetChanged();
	}

	/**
	 * Makes the message known by its local id again, e.g. after the failed copy it replaces, which
	 * has the same id, was removed.
	 */
	public void addItemId(XMessage m) {
		mMapIdToMessage.put(m.getId(), m);
	}

	/**
	 * Makes the message known by the server's id it has been given.
	 */
	public void addTargetXMessage(XMessage m) {
		if (!TextUtils.isEmpty(m.getMsgIdOfServer())) {
			mMapTargetToMessage.put(m.getMsgIdOfServer(), m);
		}
	}

	private void addIds(XMessage m) {
		addItemId(m);
		addTargetXMessage(m);
	}

	public void removeItem(int nPosition) {
		XMessage m = mListMessage.remove(nPosition);
		removeIds(m);
		notifyDataSetChanged();
	}

	public void removeItem(XMessage m) {
		if (mListMessage.remove(m)) {
			removeIds(m);
			notifyDataSetChanged();
		}
	}

	private void removeIds(XMessage m) {
		mMapIdToMessage.remove(m.getId());
		if (!TextUtils.isEmpty(m.getMsgIdOfServer())) {
			mMapTargetToMessage.remove(m.getMsgIdOfServer());
		}
	}

	public void clear() {
		mListMessage.clear();
		mMapIdToMessage.clear();
		mMapTargetToMessage.clear();
		notifyDataSetChanged();
	}

	public boolean containIMMessage(XMessage m) {
		return mMapIdToMessage.containsKey(m.getId());
	}

	/**
	 * The message of that local id, or null.
	 */
	public XMessage findItem(String id) {
		return mMapIdToMessage.get(id);
	}

	/**
	 * The message of that server id, or null.
	 */
	public XMessage findTargetItem(String target) {
		return mMapTargetToMessage.get(target);
	}

	/**
	 * The position of the first message with the same id, or -1.
	 */
	public int indexOf(XMessage m) {
		return mListMessage.indexOf(m);
	}

	/**
	 * Whether a row on screen shows the message; null stands for any message, so the list is
	 * redrawn.
	 */
	public boolean isIMMessageViewVisible(XMessage m) {
		if (m == null) {
			return true;
		}
		for (Map.Entry<View, XMessage> entry : mMapViewToMessage.entrySet()) {
			if (m.equals(entry.getValue()) && entry.getKey().getParent() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return mListMessage.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMessage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One type per provider added, and one more for the default provider.
	 */
	@Override
	public int getViewTypeCount() {
		return mListProvider.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		XMessage m = mListMessage.get(position);
		int nIndex = 0;
		for (IMMessageViewProvider provider : mListProvider) {
			if (provider.acceptHandle(m)) {
				return nIndex;
			}
			nIndex++;
		}
		return nIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XMessage m = mListMessage.get(position);
		int nType = getItemViewType(position);
		IMMessageViewProvider provider = nType < mListProvider.size() ? mListProvider.get(nType) : mDefaultProvider;
		View view = provider.getView(m, convertView, parent);
		mMapViewToMessage.put(view, m);
		if (!mIsHideLight && mHighlightId != null && mHighlightId.equals(m.getId())) {
			view.setBackgroundColor(HIGHLIGHT_COLOR);
			view.setTag(R.id.tag_highlight, Boolean.TRUE);
		} else if (view.getTag(R.id.tag_highlight) != null) {
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setTag(R.id.tag_highlight, null);
		}
		return view;
	}
}
