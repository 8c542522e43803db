/*
 * Serializable carrier for shared content: title, text, subject, image URIs, a thumbnail URL, a
 * file URI, and the intent action and type it came with, each set and read through plain
 * accessors.
 */
package com.garbenor.gocom.im;

import java.io.Serializable;
import java.util.ArrayList;

public class SharedData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The text fields start as empty strings; imageUris, SharedThumbUrl and SharedFileUri start as
	 * null until set.
	 */
	protected String SharedTitle = "";
	protected String SharedText = "";
	protected ArrayList<String> imageUris;
	protected String actionIntent = "";
	protected String typeIntent = "";
	protected String SharedSubject = "";
	protected String SharedThumbUrl;
	protected String SharedFileUri;
	public String getActionIntent(){
		return actionIntent;
	}
	public void setActionIntent(String action){
		this.actionIntent = action;
	}
	public String getTypeIntent(){
		return typeIntent;
	}
	public void setTypeIntent(String type){
		typeIntent = type;
	}
	
	/**
	 * Returns the list reference itself, so changes made by a caller show up in this object.
	 */
	public ArrayList<String> getImageUris(){
		return imageUris;
	}
	
	public void setImageUris(ArrayList<String> uris){
		imageUris = uris;
	}
	
	public String getSharedTitle(){
		return SharedTitle;
	}
	
	public void setSharedTitle(String title){
		SharedTitle = title;
	}
	
	public String getSharedText(){
		return SharedText;
	}
	
	public void setSharedText(String text){
		SharedText = text;
	}
	
	public String getSharedSubject(){
		return SharedSubject;
	}
	
	public void setSharedSubject(String sharedsubject){
		SharedSubject = sharedsubject;
	}
	
	public String getSharedThumbUrl(){
		return SharedThumbUrl;
	}
	
	public void setSharedThumbUrl(String sharedThumbUrl){
		SharedThumbUrl = sharedThumbUrl;
	}

	public void setSharedFileUri(String path){
		SharedFileUri = path;
	}

	public String getSharedFileUri(){
		return SharedFileUri;
	}
}
