/*
 * Holds one emotion item whose fields come from an XML element's attributes, from a database
 * cursor row, or from setters. The non-cursor constructors and most setters also copy each value
 * into mContentValues under the same column key that the Cursor constructor reads. The map
 * therefore gathers the columns written since construction. Equality and hashing use only the icon
 * string, and the map is rebuilt empty after deserialization.
 */
package com.garbenor.gocom.improtocol;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class Emotion extends IDObject implements Serializable{

	private static final long serialVersionUID = 1L;
	private String mId;
	private String mName;
	private String mIcon;
	private String mType;
	private String mEmotionType;
	private String mDescription;
	private String mSubscribed;
	private String mTotalCount;
	private String mFromId;
	private String mFirstId;
	private String mLastId;
	private String mPackageId;
	
	private String mDirection;
	/**
	 * Transient, so it is not serialized; readObject replaces the null it would otherwise hold
	 * afterwards. Its keys match the cursor column names, e.g. emotion_icon.
	 */
	private transient ContentValues mContentValues = new ContentValues();
	private final AttributeHelper mAttris = new AttributeHelper();
	
	/**
	 * The single string is stored as the icon, not the id, so getId() returns null for an object
	 * built this way.
	 */
	public Emotion(String id){
		
		mIcon = id;
		mContentValues.put("emotion_icon", mIcon);
	}
	
	public Emotion(String id,String icon){
		
		mId = id;
		mIcon = icon;
		mContentValues.put("emotion_id", mId);
		mContentValues.put("emotion_icon", mIcon);
	}
	
	/**
	 * Reads the current start tag's attributes through mAttris, but emotionType comes from the
	 * caller rather than from the tag.
	 */
	public Emotion(XmlPullParser parser,String emotionType){	
		
		mAttris.parserAttribute(parser);
		mId = mAttris.getAttributeValue("id");
		mName = mAttris.getAttributeValue("name");
		mIcon = mAttris.getAttributeValue("icon");
		mType = mAttris.getAttributeValue("type");
		mDescription = mAttris.getAttributeValue("description");
		mSubscribed = mAttris.getAttributeValue("subscribed");
		
		mEmotionType = emotionType;
		mContentValues.put("emotion_id", mId);
		mContentValues.put("emotion_icon", mIcon);
		mContentValues.put("emotion_name", mName);
		mContentValues.put("emotion_message_type", mEmotionType);
		mContentValues.put("emotion_type", mType);
		mContentValues.put("emotion_description", mDescription);
		mContentValues.put("emotion_subscriped", mSubscribed);
	}
	
	/**
	 * Reads every column by name but puts nothing into mContentValues, so the map only reflects
	 * setter calls made after loading.
	 */
	public Emotion(Cursor c){
		
		mId = c.getString(c.getColumnIndex("emotion_id"));
		mName = c.getString(c.getColumnIndex("emotion_name"));
		mIcon = c.getString(c.getColumnIndex("emotion_icon"));
		mType = c.getString(c.getColumnIndex("emotion_type"));
		mEmotionType = c.getString(c.getColumnIndex("emotion_message_type"));
		mDescription = c.getString(c.getColumnIndex("emotion_description"));
		mSubscribed = c.getString(c.getColumnIndex("emotion_subscriped"));
		mTotalCount = c.getString(c.getColumnIndex("emotion_count"));
		mFromId = c.getString(c.getColumnIndex("emotion_fromid"));
		mFirstId = c.getString(c.getColumnIndex("emotion_firstid"));
		mLastId = c.getString(c.getColumnIndex("emotion_lastid"));
		mPackageId = c.getString(c.getColumnIndex("emotion_packageid"));
	}
	
	@Override
	public String getId() {
		
		return mId;
	}
	
	public String getType(){
		
		return mType;
	}
	
	public void setPackageId(String packageId){

		mPackageId = packageId;
		mContentValues.put("emotion_packageid", packageId);
	}
	
	public String getPackageId(){
		
		return mPackageId;
	}
	
	public String getName(){
		
		return mName;
	}
	
	public String getIcon(){
		
		return mIcon;
	}
	
	public void setName(String name){
		
		mName = name;
		mContentValues.put("emotion_name", mName);
	}
	
	public void setIcon(String icon){
		
		mIcon = icon;
		mContentValues.put("emotion_icon", mIcon);
	}
	
	public void setType(String type){
		
		mType = type;
		mContentValues.put("emotion_type", mType);
	}
	
	public void setEmotionType(String emotionType){

		mEmotionType = emotionType;
		mContentValues.put("emotion_message_type", mEmotionType);
	}
	
	public String getEmotionType(){
		
		return mEmotionType;
	}
	
	public String getDescription(){
		
		return mDescription;
	}
	
	public String getSubscribed(){
		
		return mSubscribed;
	}
	
	public void setSubscribed(String isSubScribed){
		
		mSubscribed = isSubScribed;
		mContentValues.put("emotion_subscriped", mSubscribed);
	}
	
	/**
	 * mDirection has no column key and is never put into mContentValues.
	 */
	public void setDirection(String direction){
		
		mDirection = direction;
	}
	
	public void setFromId(String fromId){
		
		mFromId = fromId;
		mContentValues.put("emotion_fromid", mFromId);
	}
	
	public void setTotalCount(String totalCount){
		
		mTotalCount = totalCount;
		mContentValues.put("emotion_count", mTotalCount);
	}
	
	public void setFirstId(String firstId){
		
		mFirstId = firstId;
		mContentValues.put("emotion_firstid", mFirstId);
	}
	
	public void setLastId(String lastId){
		
		mLastId = lastId;
		mContentValues.put("emotion_lastid", mLastId);
	}
	
	/**
	 * Changes only mId, so mContentValues keeps whatever emotion_id a constructor stored.
	 */
	public void setId(String id){
		
		mId = id;
	}
	
	public String getDirection(){
		
		return mDirection;
	}
	
	public String getTotalCount(){
		
		return mTotalCount;
	}
	
	public String getFromId(){
		
		return mFromId;
	}
	
	public String getFirstId(){
		
		return mFirstId;
	}
	
	public String getLastId(){
		
		return mLastId;
	}
	
	/**
	 * defaultReadObject restores the non-transient fields but does not run field initializers, so
	 * without the explicit new ContentValues() the transient map would be null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		in.defaultReadObject();
		mContentValues = new ContentValues();
	}
	
	/**
	 * Two emotions are equal when their icons match, whatever their ids or names; e.g. ids 1 and 2
	 * that both have icon smile.png are equal. A null icon is equal only to the same instance.
	 */
	@Override
	public boolean equals(Object o) {
		
		if (this == o) return true;
		if (!(o instanceof Emotion)) return false;
		Emotion em = (Emotion)o;
		return getIcon() != null && getIcon().equals(em.getIcon());
	}
	
	/**
	 * Hashes the icon alone so it agrees with equals; a null icon hashes to 0.
	 */
	@Override
	public int hashCode() {
		
		return mIcon == null ? 0 : mIcon.hashCode();
	}

}
