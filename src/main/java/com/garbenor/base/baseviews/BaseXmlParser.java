/*
 * Keeps the given Context, and parseXmlConfigration only fetches its Resources and then discards
 * them.
 */
package com.garbenor.base.baseviews;

import android.content.Context;

public class BaseXmlParser {
	
	private final Context mContext;
	
	public BaseXmlParser(Context context){
		mContext=context;
	}
	
	/**
	 * 获取xml中的配置信息
	 * **/
	public void parseXmlConfigration(){
		mContext.getResources();
		
	}
	
}
