/*
 * Holds the IM login settings (user name, password, server IP, port, domain) and writes most of
 * them to persistent storage through SharedPreferenceManager. The constructor loads the saved user
 * name, IP, port and domain. Each set overload updates its fields and writes the changed values
 * back. clearPwd wipes the stored credentials and tokens, and canLogin uses these fields plus a
 * stored access token to decide whether login can proceed.
 */
package com.garbenor.gocom.im;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.SharedPreferenceManager;

public class GoComIMConfig {
	
	/**
	 * Static, so the password from the four-argument set is shared by every instance, unlike mPwd.
	 */
	public static String mLogPwd;

	private String mPwdType;
	private String mUsername = "";

	private String mPwd;

	private String mIP;
	private String mDomain;

	private int mPort;


	private boolean mIsRegisterEnable = false;

	private boolean mIsUmengEnable = true;

	/**
	 * Each field falls back to an empty string, or 0 for the port, when nothing was saved; the
	 * password is not loaded and stays null.
	 */
	public GoComIMConfig(){
		XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		mUsername = (String)SharedPreferenceManager.getSPValue("user_encrypt", "user", "");
		mIP = (String)SharedPreferenceManager.getSPValue("ip_encrypt", "ip", "");
		mPort = (Integer)SharedPreferenceManager.getSPValue(null, "port", 0);
		mDomain = (String)SharedPreferenceManager.getSPValue("domain_encrypt", "domain", "");
	}
	
	public void set(String username,String pwd,String ip,int port){
		mLogPwd = pwd;
		
		mUsername = username;
        mPwd = pwd;
		mIP = ip;
		mPort = port;
		XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		SharedPreferenceManager.putSPValue("user_encrypt", mUsername);
		SharedPreferenceManager.putSPValue("ip_encrypt", mIP);
		SharedPreferenceManager.putSPValue("port", mPort);
        if( mPwd.length() == 32 ){
		}else{
		}
	}
	
	/**
	 * Changes only the server settings; the user name and password are left as they were.
	 */
	public void set(String ip,int port,String domain){
		mIP = ip;
		mPort = port;
		mDomain = domain;

		SharedPreferenceManager.putSPValue("ip_encrypt", mIP);
		SharedPreferenceManager.putSPValue("port", mPort);
		SharedPreferenceManager.putSPValue("domain_encrypt", mDomain);
	}

	/**
	 * Only the user name is persisted here; the password is kept in memory.
	 */
	public void set(String username,String pwd){
		mUsername = username;
		mPwd = pwd;
		
		SharedPreferenceManager.putSPValue("user_encrypt", mUsername);
	}
	
	public String getmPwdType() {
		return mPwdType;
	}

	public void setmPwdType(String mPwdType) {
		this.mPwdType = mPwdType;
	}

	public String getUsername(){
		return mUsername;
	}
	
	public String getPwd(){
		return mPwd;
	}
	
	public String getIP(){
		return mIP;
	}

	public String getDomain(){
		return mDomain;
	}
	
	public int getPort(){
		return mPort;
	}	
	
	public boolean getIsRegisterEnable(){
		return mIsRegisterEnable;
	}
	
	/**
	 * commit writes the removals synchronously, and mPwd is then reset to an empty string rather
	 * than null.
	 */
	public void clearPwd(){
		SharedPreferenceManager.getSharedPreferences(XApplication.getApplication())
			.edit()
			.remove("pwd")
			.remove("pwd_md5")
			.remove("pwd_encrypt")
			.remove("pwd_md5_encrpt")
			.remove("accesstoken")
			.remove("refreshtoken")
			.remove("httptoken")
			.commit();
		mPwd = "";
	}
	
	public void clearOldPwd(){
		SharedPreferenceManager.getSharedPreferences(XApplication.getApplication()).edit().remove("pwd").commit();
	}
	
	/**
	 * Returns true at once when the user name, token and IP are all present and the port is
	 * nonzero. Otherwise it allows login only when no token is stored and an old password is. For
	 * example, an empty IP with a saved token gives false, while an empty user name, no token and
	 * a saved pwd_md5 value gives true.
	 */
	public boolean canLogin(Context context){
		boolean can = true;
		String token = (String)SharedPreferenceManager.getSPValue("accesstoken", "", "");
		
		if(TextUtils.isEmpty(mUsername)||TextUtils.isEmpty(token)||TextUtils.isEmpty(mIP)||mPort==0){

			//判断旧用户 密码或token 是否为空
			String oldPwd = (String)SharedPreferenceManager.getSPValue("pwd_md5_encrpt", "pwd_md5", "");
			// The md5 entry is preferred; the plain pwd entry is read only when that one is empty.
			if( TextUtils.isEmpty(oldPwd) ){
				oldPwd = (String)SharedPreferenceManager.getSPValue("pwd_encrypt", "pwd", "");
				
			}

			can = TextUtils.isEmpty(token) && !TextUtils.isEmpty(oldPwd);
		}
		return can;
	}
	@Override
	public String toString() {
		return "user:" + mUsername +" pwd:" + mPwd + " server:"+mIP +":"+mPort;
	}

	public boolean isUmengEnable() {
		return mIsUmengEnable;
	}

	public void setIsUmengEnable(boolean mIsUmengEnable) {
		this.mIsUmengEnable = mIsUmengEnable;
	}
}
