package com.garbenor.gocom.im;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.Mail;
import com.garbenor.gocom.improtocol.News;
import com.garbenor.gocom.improtocol.Post;
import com.garbenor.gocom.improtocol.Sysmsg;
import com.garbenor.gocom.improtocol.Whitelist;
import com.garbenor.im.RecentChatProvider;
import com.garbenor.im.XMessage;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.recentchatprovider.BulletinRecentChatProvider;
import com.garbenor.recentchatprovider.EmailRecentChatProvider;
import com.garbenor.recentchatprovider.NewsRecentChatProvider;
import com.garbenor.recentchatprovider.SysmsgRecentChatProvider;
import com.garbenor.recentchatprovider.ValidateRecentChatProvider;
import com.garbenor.recentchatprovider.XMessageRecentChatProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recent-chat list of the logged-in user in memory. HandleRecentChat takes a message or
 * packet, lets the provider registered for its class fill the row it belongs to, stores the row
 * and announces RecentChatChanged (and UnreadMessageCountChanged when the row got unread). The
 * service accounts' rows are also summed up in the "channelfold" row; the main list shows either
 * that row or the accounts' own rows, after the "channelfold" setting.
 */
public class RecentChatManager implements EventManager.OnEventRunner {

	private static final String CHANNELFOLD = "channelfold";

	private static RecentChatManager sInstance;

	public static synchronized RecentChatManager getInstance() {
		if (sInstance == null) {
			sInstance = new RecentChatManager();
		}
		return sInstance;
	}

	private final Map<Class<?>, RecentChatProvider> mMapClassToProvider = new HashMap<Class<?>, RecentChatProvider>();

	private final List<RecentChat> mListRecentChat = new LinkedList<RecentChat>();

	private List<RecentChat> mListRecentChannelChat = new ArrayList<RecentChat>();

	/**
	 * Newest first, with the pinned rows ahead of the others.
	 */
	private final Comparator<RecentChat> mComparator = new Comparator<RecentChat>() {
		@Override
		public int compare(RecentChat lhs, RecentChat rhs) {
			boolean bTopL = lhs.isTopRecent();
			boolean bTopR = rhs.isTopRecent();
			if (bTopL != bTopR) {
				return bTopL ? -1 : 1;
			}
			return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
		}
	};

	private RecentChatManager() {
		mMapClassToProvider.put(XMessage.class, new XMessageRecentChatProvider());
		mMapClassToProvider.put(Post.class, new BulletinRecentChatProvider());
		mMapClassToProvider.put(News.class, new NewsRecentChatProvider());
		mMapClassToProvider.put(Mail.class, new EmailRecentChatProvider());
		mMapClassToProvider.put(Sysmsg.class, new SysmsgRecentChatProvider());
		mMapClassToProvider.put(Whitelist.class, new ValidateRecentChatProvider());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HandleRecentChat, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.SET_CHANNEL_FOLD, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.SET_CHANNEL_EXPEND, this);
	}

	/**
	 * Reads the local user's rows from the database, replacing what was held.
	 */
	@SuppressWarnings("unchecked")
	public void initial() {
		Event e = AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadRecentChat);
		List<RecentChat> rcs = (List<RecentChat>) e.getReturnParamAtIndex(0);
		synchronized (this) {
			mListRecentChat.clear();
			if (rcs != null) {
				mListRecentChat.addAll(rcs);
			}
			mListRecentChannelChat = new ArrayList<RecentChat>();
		}
		notifyRecentChatChanged();
		AndroidEventManager.getInstance().runEvent(EventCode.UnreadMessageCountChanged);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		if (code == EventCode.HandleRecentChat) {
			handleRecentChat(event.getParamAtIndex(0));
		} else if (code == EventCode.SET_CHANNEL_FOLD || code == EventCode.SET_CHANNEL_EXPEND) {
			notifyRecentChatChanged();
			AndroidEventManager.getInstance().runEvent(EventCode.UnreadMessageCountChanged);
		}
	}

	private RecentChatProvider getProvider(Class<?> c) {
		while (c != null) {
			RecentChatProvider provider = mMapClassToProvider.get(c);
			if (provider != null) {
				return provider;
			}
			c = c.getSuperclass();
		}
		return null;
	}

	private void handleRecentChat(Object data) {
		if (data == null) {
			return;
		}
		RecentChatProvider provider = getProvider(data.getClass());
		if (provider == null) {
			return;
		}
		String id = provider.getId(data);
		if (TextUtils.isEmpty(id)) {
			return;
		}
		boolean bUnread = provider.isUnread(data);
		RecentChat rc;
		synchronized (this) {
			rc = findRecentChat(id);
			if (rc == null) {
				rc = new RecentChat(id);
				mListRecentChat.add(0, rc);
			}
			provider.handleRecentChat(rc, data);
			// The packet providers take the time from the packet; a message has its send time.
			if (data instanceof XMessage) {
				rc.setTime(((XMessage) data).getSendTime());
			}
			if (bUnread) {
				rc.setUnreadMessageCount(rc.getUnreadMessageCount() + 1);
			}
		}
		AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveRecentChat, rc);
		if (rc.getActivityType() == ActivityType.Channel) {
			updateChannelFold();
			AndroidEventManager.getInstance().runEvent(EventCode.RecentChannelChatChanged, rc);
		}
		notifyRecentChatChanged();
		if (bUnread) {
			AndroidEventManager.getInstance().runEvent(EventCode.UnreadMessageCountChanged, rc);
		}
	}

	/**
	 * The "channelfold" row shows the newest service account and the unread count of them all.
	 */
	private void updateChannelFold() {
		RecentChat rcFold;
		synchronized (this) {
			RecentChat rcNewest = null;
			int nUnread = 0;
			for (RecentChat rc : mListRecentChat) {
				if (rc.getActivityType() == ActivityType.Channel) {
					nUnread += rc.getUnreadMessageCount();
					if (rcNewest == null || rc.getTime() > rcNewest.getTime()) {
						rcNewest = rc;
					}
				}
			}
			rcFold = findRecentChat(CHANNELFOLD);
			if (rcFold == null) {
				if (rcNewest == null) {
					return;
				}
				rcFold = new RecentChat(CHANNELFOLD);
				rcFold.setActivityType(ActivityType.ChannelFold);
				mListRecentChat.add(rcFold);
			}
			rcFold.setName(XApplication.getApplication().getString(R.string.subscription));
			if (rcNewest == null) {
				rcFold.setContent("");
			} else {
				String content = rcNewest.getContent();
				if (TextUtils.isEmpty(content)) {
					rcFold.setContent("");
				} else if (content.startsWith(rcNewest.getName() + ":")) {
					rcFold.setContent(content);
				} else {
					rcFold.setContent(rcNewest.getName() + ":" + content);
				}
				rcFold.setTime(rcNewest.getTime());
			}
			rcFold.setUnreadMessageCount(nUnread);
		}
		AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveRecentChat, rcFold);
	}

	private boolean isChannelFold() {
		return (Boolean) SharedPreferenceManager.getSPValue(null, SharedPreferenceManager.KEY_CHANNELFOLD, true);
	}

	private RecentChat findRecentChat(String id) {
		for (RecentChat rc : mListRecentChat) {
			if (rc.getId().equals(id)) {
				return rc;
			}
		}
		return null;
	}

	public synchronized RecentChat getRecentChat(String id) {
		return findRecentChat(id);
	}

	/**
	 * The rows of the main list, pinned first and then newest first: with the service accounts
	 * folded their "channelfold" row stands for them, else they are listed themselves.
	 */
	public List<RecentChat> getAllRecentChat() {
		boolean bFold = isChannelFold();
		List<RecentChat> rcs = new ArrayList<RecentChat>();
		synchronized (this) {
			for (RecentChat rc : mListRecentChat) {
				if (bFold ? rc.getActivityType() != ActivityType.Channel : !CHANNELFOLD.equals(rc.getId())) {
					rcs.add(rc);
				}
			}
		}
		Collections.sort(rcs, mComparator);
		return rcs;
	}

	/**
	 * Takes the service accounts' rows out of the list for getAllRecentChannelChat.
	 */
	public synchronized void initialChannelList() {
		mListRecentChannelChat = new ArrayList<RecentChat>();
		for (RecentChat rc : mListRecentChat) {
			if (rc.getActivityType() == ActivityType.Channel) {
				mListRecentChannelChat.add(rc);
			}
		}
	}

	/**
	 * The service accounts' rows as initialChannelList took them, pinned first and then newest
	 * first.
	 */
	public synchronized List<RecentChat> getAllRecentChannelChat() {
		List<RecentChat> rcs = new ArrayList<RecentChat>(mListRecentChannelChat);
		Collections.sort(rcs, mComparator);
		return rcs;
	}

	public int getUnreadMessageTotalCount() {
		int nCount = 0;
		synchronized (this) {
			for (RecentChat rc : mListRecentChat) {
				// The fold row only repeats the service accounts' counts.
				if (!CHANNELFOLD.equals(rc.getId())) {
					nCount += rc.getUnreadMessageCount();
				}
			}
		}
		return nCount;
	}

	/**
	 * Sets the row's unread count to 0, or every row's when rc is null, in memory and in the
	 * database.
	 */
	public void clearUnreadMessageCount(RecentChat rc) {
		if (rc == null) {
			synchronized (this) {
				for (RecentChat item : mListRecentChat) {
					item.setUnreadMessageCount(0);
				}
			}
			AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveRecentChat, (Object) null);
		} else {
			rc.setUnreadMessageCount(0);
			AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveRecentChat, rc);
			if (rc.getActivityType() == ActivityType.Channel) {
				updateChannelFold();
			}
		}
		AndroidEventManager.getInstance().runEvent(EventCode.UnreadMessageCountChanged, rc);
	}

	public void changeName(String id, String name) {
		RecentChat rc = getRecentChat(id);
		if (rc != null && name != null && !name.equals(rc.getName())) {
			rc.setName(name);
			AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveRecentChat, rc);
			notifyRecentChatChanged();
		}
	}

	public void deleteRecentChat(String id) {
		synchronized (this) {
			RecentChat rc = findRecentChat(id);
			if (rc != null) {
				mListRecentChat.remove(rc);
				mListRecentChannelChat.remove(rc);
			}
		}
		AndroidEventManager.getInstance().pushEvent(EventCode.DB_DeleteRecentChat, id);
		notifyRecentChatChanged();
	}

	/**
	 * Drops every row, in memory and in the database.
	 */
	public void clearRecentChat() {
		synchronized (this) {
			mListRecentChat.clear();
			mListRecentChannelChat = new ArrayList<RecentChat>();
		}
		AndroidEventManager.getInstance().pushEvent(EventCode.DB_DeleteRecentChat, "");
		notifyRecentChatChanged();
		AndroidEventManager.getInstance().runEvent(EventCode.UnreadMessageCountChanged);
	}

	protected void notifyRecentChatChanged() {
		AndroidEventManager.getInstance().runEvent(EventCode.RecentChatChanged,
				Collections.unmodifiableList(getAllRecentChat()));
	}
}
