/*
 * Keeps the user's new-message notification and picture transfer settings in fields backed by the
 * private "config" SharedPreferences file. The single instance is created on first use and loads
 * every key once in its constructor. Each setter updates its field and then commits the key, so
 * the cache and storage match for changes made through this class. The per-id check
 * isReceiveNewMessageNotify(String,String) is different: it rereads the raw "dontreceivenotify"
 * string from storage on every call and parses it.
 */
package com.garbenor.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbenor.core.XApplication;

import java.util.Arrays;
import java.util.List;

public class ConfigManager {
	private boolean mIsAllCompanyCheck;
	private boolean mIsGroupCheck;
	/**
	 * Raw string in the layout "global#users$groups%group2"; its four sections are split apart by
	 * isReceiveNewMessageNotify(String,String).
	 */
	private String mIsDontReceiveNewMessageNotify;
	
	private boolean mIsReceiveNewMessageNotify;
	private boolean mIsReceiveNewMessageSoundNotify;
	private boolean mIsReceiveNewMessageVibrateNotify;
	
	private boolean mIsTransferImgCompressed;

	private static ConfigManager sInstance;
	public static ConfigManager getInstance(){
		if(sInstance==null){
			sInstance=new ConfigManager();
		}
		return sInstance;
	}
	
	private ConfigManager(){
		SharedPreferences sp=getConfigSharedPreferences();
		// Defaults: notification, sound, vibration and compressed picture transfer are on; group
		// and all-company checks are off; the muted-list string is empty.
		mIsDontReceiveNewMessageNotify=sp.getString("dontreceivenotify","");
		mIsReceiveNewMessageNotify=sp.getBoolean("receivenotify", true);
		mIsReceiveNewMessageSoundNotify= sp.getBoolean("receivesoundnotify", true);
		mIsReceiveNewMessageVibrateNotify= sp.getBoolean("receivevibratenotify", true);
		mIsTransferImgCompressed=sp.getBoolean("pictransfertype", true);
		mIsGroupCheck=sp.getBoolean("isgroupcheck", false);
		mIsAllCompanyCheck=sp.getBoolean("isallcompanycheck", false);
	}
	
	public boolean isAllCompanyChecked(){
		return mIsAllCompanyCheck;
	}
	
	public boolean isGroupChecked(){
		return mIsGroupCheck;
	}
	
	public void setGroupCheck(boolean bCheck){
		mIsGroupCheck=bCheck;
		// commit() writes synchronously, so the value is on disk before this method returns.
		getConfigSharedPreferences().edit().putBoolean("isgroupcheck", bCheck).commit();
	}
	
	public void setAllCompanyCheck(boolean bCheck){
		mIsAllCompanyCheck=bCheck;
		getConfigSharedPreferences().edit().putBoolean("isallcompanycheck", bCheck).commit();
	}
	
	public boolean isReceiveNewMessageNotify(){
		return mIsReceiveNewMessageNotify;
	}
	
	public boolean isReceiveNewMessageSoundNotify(){
		return mIsReceiveNewMessageSoundNotify;
	}
	
	public boolean isReceiveNewMessageVibrateNotify(){
		return mIsReceiveNewMessageVibrateNotify;
	}
	
	public boolean isPictureTransferCompressed(){
		return mIsTransferImgCompressed;
	}
	
	public void setDontReceiveNewMessageNotify(String bNotify){
		mIsDontReceiveNewMessageNotify=bNotify;
		getConfigSharedPreferences().edit().putString("dontreceivenotify", bNotify).commit();
	}
	
	public void setReceiveNewMessageNotify(boolean bNotify){
		mIsReceiveNewMessageNotify=bNotify;
		getConfigSharedPreferences().edit().putBoolean("receivenotify", bNotify).commit();
	}
	
	public void setReceiveNewMessageSoundNotify(boolean bNotify){
		mIsReceiveNewMessageSoundNotify=bNotify;
		getConfigSharedPreferences().edit().putBoolean("receivesoundnotify", bNotify).commit();
	}
	
	public void setReceiveNewMessageVibrateNotify(boolean bNotify){
		mIsReceiveNewMessageVibrateNotify=bNotify;
		getConfigSharedPreferences().edit().putBoolean("receivevibratenotify", bNotify).commit();
	}
	
	public void setPictureTransferCompressed(boolean isCompressed){
		mIsTransferImgCompressed=isCompressed;
		getConfigSharedPreferences().edit().putBoolean("pictransfertype", isCompressed).commit();
	}
	/**
	 * Answers whether to notify for id in section s_string ("global", "user", "group" or
	 * "group2"). Example: stored "false#alice,bob$g1%", s_string "user", id "Bob" gives "bob"
	 * found in [alice, bob], so false. Empty storage, an empty section or an unknown section name
	 * gives true.
	 */
	public Boolean isReceiveNewMessageNotify(String s_string, String id){
		Boolean b;
		String s = id.toLowerCase();
		String notifyString = this.getConfigSharedPreferences().getString("dontreceivenotify", "");
		if (TextUtils.isEmpty(notifyString)){
			b = true;
		}
		else{
			notifyString = notifyString.toLowerCase();
			// The stored string must contain '#', '$' and '%' in that order, otherwise substring
			// throws.
			String notifyGlobal = notifyString.substring(0, notifyString.indexOf('#')); 
			String notifyUser = notifyString.substring(notifyString.indexOf('#')+1, notifyString.indexOf('$'));
			String notifyGroup = notifyString.substring(notifyString.indexOf('$')+1, notifyString.indexOf('%'));
			String notifyGroup2 = notifyString.substring(notifyString.indexOf('%')+1);
			if (s_string.equals("global")){
				// Side effect: the "global" case also overwrites the cached flag read by the
				// no-argument isReceiveNewMessageNotify. Boolean.valueOf yields true only for
				// "true" in any case, so any other non-blank text turns notifications off.
				mIsReceiveNewMessageNotify = TextUtils.isEmpty(notifyGlobal.trim())?true:Boolean.valueOf(notifyGlobal);
				b = mIsReceiveNewMessageNotify;
			}
			else if (s_string.equals("user")){
				if (TextUtils.isEmpty(notifyUser.trim()))
					b = true;
				else{
					// Both sides are lowercased, but spaces around commas are kept, so an entry
					// stored as " bob" does not match "bob".
					List<String> list = Arrays.asList(notifyUser.split(","));
					b = (!list.contains(s));
				}
			}
			else if (s_string.equals("group")){
				if (TextUtils.isEmpty(notifyGroup.trim()))
					b = true;
				else{
					List<String> list = Arrays.asList(notifyGroup.split(","));
					b = (!list.contains(s));					
				}
			}
			else if (s_string.equals("group2")){
				if (TextUtils.isEmpty(notifyGroup2.trim()))
					b = true;
				else{
					List<String> list = Arrays.asList(notifyGroup2.split(","));
					b = (!list.contains(s));				
				}
			}
			else{
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * Fetched on every call instead of being stored in a field; the same file backs both the
	 * constructor's load and all setters.
	 */
	private SharedPreferences getConfigSharedPreferences(){
		return XApplication.getApplication().getSharedPreferences("config",
				Context.MODE_PRIVATE);
	}
	
}
