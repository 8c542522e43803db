/*
 * Stores and applies the user's chat background, which is either one of seven built-in drawables
 * or a path to an image file. A static initializer fills a two-way map between drawable ids and
 * the string keys "1" to "7". Saving writes the key or the path AES-encrypted under
 * "chatbg_encrypt" in per-user preferences. Reading goes through getSpValue, which falls back to
 * the plain "chatbg" entry. setBackground tries the stored value first as a key, then as a file
 * path, and uses bg_chat_10 when decoding gives nothing.
 */
package com.garbenor.gocom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.garbenor.core.XApplication;
import com.garbenor.utils.Encrypter;

import java.util.Collection;
import java.util.HashMap;

public class ChatBackgroundProvider {

	private static SparseArray<String> mMapResIdToKey = new SparseArray<String>();
	private static HashMap<String, Integer> mMapKeyToResId = new HashMap<String, Integer>();
	
	static{
		mMapResIdToKey.put(R.drawable.bg_chat_10, "1");
		mMapResIdToKey.put(R.drawable.bg_chat_20, "2");
		mMapResIdToKey.put(R.drawable.bg_chat_30, "3");
		mMapResIdToKey.put(R.drawable.bg_chat_40, "4");
		mMapResIdToKey.put(R.drawable.bg_chat_50, "5");
		mMapResIdToKey.put(R.drawable.bg_chat_60, "6");
		mMapResIdToKey.put(R.drawable.bg_chat_70, "7");
		
		
		// The reverse map is built from the forward map so the two stay in step, for example key
		// "3" maps back to bg_chat_30.
		for(int i = 0,size = mMapResIdToKey.size();i<size;i++){
			int resid = mMapResIdToKey.keyAt(i);
			mMapKeyToResId.put(mMapResIdToKey.get(resid), resid);
		}
	}
	
	public static void setBackground(View v){
		// When neither preference entry exists, the default "1" resolves to bg_chat_10.
		String value = getSpValue("chatbg_encrypt","chatbg", "1");
		Integer resId = mMapKeyToResId.get(value);
		// A value that is not one of the keys is taken as an image file path stored by
		// saveBackground(String).
		if(resId == null){
			
			try{
				Bitmap bmp = BitmapFactory.decodeFile(value);
				if(bmp == null){
					v.setBackgroundResource(R.drawable.bg_chat_10);
				}else{
					v.setBackgroundDrawable(new BitmapDrawable(XApplication.getApplication().getResources(), bmp));
				}
			}catch(OutOfMemoryError e){
				v.setBackgroundResource(R.drawable.bg_chat_10);
			}
		}else{
			v.setBackgroundResource(resId);
		}
	}
	
	public static Collection<Integer> getBackgroundResIds(){
		return mMapKeyToResId.values();
	}
	
	public static int getCurrentBackgroundResId(){
		String value = getSpValue("chatbg_encrypt","chatbg", "1");
		Integer resId = mMapKeyToResId.get(value);
		// Returns 0 when a custom image path is stored, so no built-in drawable matches.
		return resId == null?0:resId;
	}
	
	public static void saveBackground(int resId){
		String key = mMapResIdToKey.get(resId);
		// Ids that are not among the seven drawables are ignored and nothing is written.
		if(key != null){
			getSharedPreferences().edit().putString("chatbg_encrypt", 
					Encrypter.encryptByAes("CHANGE_ME_16BYTE", key)).commit();
		}
	}
	
	public static void saveBackground(String path){
		getSharedPreferences().edit().putString("chatbg_encrypt",
				Encrypter.encryptByAes("CHANGE_ME_16BYTE", path)).commit();
	}
	
	protected static SharedPreferences getSharedPreferences() {
		// The preference file is named after the local user, so each account keeps its own
		// background.
		return XApplication.getApplication().getSharedPreferences(GCApplication.getLocalUser(), Context.MODE_PRIVATE);
	}
	/**
	 * 可以取出加密的（新的）或者之前的明文
	 */
	protected static String getSpValue(String encrypteKey, String decrypteKey, Object defValue) {
		String value = Encrypter.decryptByAes("CHANGE_ME_16BYTE",
				getSharedPreferences().getString(encrypteKey, (String) defValue));
		// If decryption gives nothing or no encrypted entry is stored, the older plain entry under decrypteKey
		// is read instead, with the same default.
		if (TextUtils.isEmpty(value) || !getSharedPreferences().contains(encrypteKey))
			value = getSharedPreferences().getString(decrypteKey, (String) defValue);
		return value;
	}
}
