package com.garbenor.im;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users' base info held in memory over the database; how it is read, stored and fetched is left
 * to the subclass.
 */
public abstract class UserBaseInfoProvider {

	protected Bitmap mBmpDefault;
	protected Bitmap mBmpAppAvatarDefault;
	protected Bitmap mBmpGroupAppDefault;
	protected Bitmap mBmpServiceDefault;
	protected Bitmap mGroupBmpDefault;
	protected Bitmap mLiteAppBmpDefault;

	protected final Map<String, UserBaseInfo> mMapIMUserToUserBaseInfo = new ConcurrentHashMap<String, UserBaseInfo>();

	/**
	 * Users whose vCards are still to be loaded in a batch (IM_LoadVCardBatStart).
	 */
	public final List<String> cacheNoExistUserBaseInfoList = Collections.synchronizedList(new ArrayList<String>());

	public abstract UserBaseInfo loadUserBaseInfo(String user);

	/** The user's name, or null when it is not known yet. */
	public String loadUserName(String user) {
		UserBaseInfo info = loadUserBaseInfo(user);
		return info == null ? null : info.getName();
	}

	public Bitmap loadAvatar(String user) {
		return loadAvatar(user, false);
	}

	/**
	 * The default avatar; with bRefresh the user's avatar is asked for again.
	 */
	public Bitmap loadAvatar(String user, boolean bRefresh) {
		if (bRefresh) {
			requestDownloadAvatar(user, null);
		}
		return mBmpDefault;
	}

	/** Keeps the info in memory and stores it. */
	public void saveUserBaseInfo(UserBaseInfo info) {
		mMapIMUserToUserBaseInfo.put(info.getIMUserId(), info);
		onSaveUserBaseInfoToDB(info);
	}

	protected abstract UserBaseInfo loadUserBaseInfoFromDB(String user);

	protected abstract void requestDownloadAvatar(String user, String url);

	protected abstract void requestLoadVCard(String user);

	protected abstract void onSaveUserBaseInfoToDB(UserBaseInfo info);
}
