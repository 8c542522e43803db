package com.garbenor.gocom.improtocol;

import java.io.Serializable;
import java.io.StringReader;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoComVCard implements Serializable{
    private static final long serialVersionUID = 1L;
	
	/**
	 * This is the only final field and is set once by the constructor. Every other field is public
	 * and mutable.
	 */
	public final String mId;
	public String mName;
	public String mUid;
    public String mUsername;
    public String mSex;
    public String mEmail;
    public String mType;
    public String mTimestamp;
    public String mIsopen;
    public String mSign;
    public String mNeedapprove;
    public String mCansearch;
    public String mResult;
    
    public String mDepart;
    public String mDuty;
    
    public String mProvince;
    public String mCity;
    public String mTel;
    public String mPostCode;	
    public String mAddress;  
    public String mHomePage; 
    
    public String birthday;
    public String mFullPath;

    public String mGender;
    public String mCPhone;
    public String mFaxNum;
    public String mFaxNumber;
    public String mMobile;
    public String mWorkCell;

    public GoComVCard(String id){
    	mId = id;
    }
    
    /**
     * Reads the province, city, tel, postcode, address and homepage attributes, the same names
     * getUserDetail writes. Any exception is printed and swallowed. Fields assigned before the
     * failure keep their new values, and the rest keep their old ones.
     */
    public void setUserDetail(String detail){
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(detail));
            parser.nextTag();
            mProvince = parser.getAttributeValue("", "province");
            mCity = parser.getAttributeValue("", "city");
            mTel = parser.getAttributeValue("", "tel");
            mPostCode = parser.getAttributeValue("", "postcode");
            mAddress = parser.getAttributeValue("", "address");
            mHomePage = parser.getAttributeValue("", "homepage");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a userdetail element from the six address fields, in the form setUserDetail reads. A
     * null field is appended as the text null; for example, a null mCity gives city="null".
     */
    public String getUserDetail(){
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("<userdetail ");
    	buffer.append("province=\"").append(StringUtils.escapeForXML(mProvince)).append("\"");
    	buffer.append(" city=\"").append(StringUtils.escapeForXML(mCity)).append("\"");
    	buffer.append(" tel=\"").append(StringUtils.escapeForXML(mTel)).append("\"");
    	buffer.append(" postcode=\"").append(StringUtils.escapeForXML(mPostCode)).append("\"");
    	buffer.append(" address=\"").append(StringUtils.escapeForXML(mAddress)).append("\"");
    	buffer.append(" homepage=\"").append(StringUtils.escapeForXML(mHomePage)).append("\"");
    	buffer.append("/>");
    	return buffer.toString();
    }
}
