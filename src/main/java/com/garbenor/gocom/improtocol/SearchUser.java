/*
 * Represents one user from a search result. The XML-reading constructor copies the attributes of
 * the element the parser is currently on into string fields. Users sort by name and then by id.
 * The telephone value can only be set by parsing, because it has a getter but no setter.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class SearchUser extends IDObject implements Serializable, Comparable<SearchUser> {

    /**
     * Keeps the raw attributes parsed in the XML constructor. The no-argument constructor leaves
     * this helper empty.
     */
    final AttributeHelper mAttris = new AttributeHelper();

    private String uId;

    private String uName;

    private String uDomain;

    private String uDescription;

    private String mobile;

    private String email;

    private String isopen;

    private String duty;

    private String fullpath;

    private String telphone;


    /**
     * Leaves every field null; callers fill the user through the setters.
     */
    public SearchUser() {
    }

    /**
     * 解析用户的消息
     *
     * @param parser
     */
    public SearchUser(XmlPullParser parser) {
        // Reads only the attributes of the current start tag and does not advance the parser.
        mAttris.parserAttribute(parser);

        // Any exception while copying is printed, and the fields set so far are kept.
        try {
            this.setuId(mAttris.getAttributeValue("id"));
            this.setuName(mAttris.getAttributeValue("name"));
            this.setuDomain(mAttris.getAttributeValue("domain"));
            this.setuDescription(mAttris.getAttributeValue("description"));
            this.setMobile(mAttris.getAttributeValue("mobile"));
            this.setEmail(mAttris.getAttributeValue("email"));
            // This reads the attribute `isopen`, whereas `SearchGroup` reads `open`.
            this.setIsopen(mAttris.getAttributeValue("isopen"));
            this.setDuty(mAttris.getAttributeValue("duty"));
            this.setFullpath(mAttris.getAttributeValue("fullpath"));
            // Assigned directly because there is no setter for this field.
            this.telphone = mAttris.getAttributeValue("telphone");
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getuName() {
        return uName;
    }

    public void setuName(String uName) {
        this.uName = uName;
    }

    public String getuDomain() {
        return uDomain;
    }

    public void setuDomain(String uDomain) {
        this.uDomain = uDomain;
    }

    public String getuDescription() {
        return uDescription;
    }

    public void setuDescription(String uDescription) {
        this.uDescription = uDescription;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIsopen() {
        return isopen;
    }

    public void setIsopen(String isopen) {
        this.isopen = isopen;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public String getTelphone() {
        return telphone;
    }

    @Override
    public String getId() {
        return uId;
    }


    /**
     * Orders by name, and by id only when names are equal. For example, two users named `Li` with
     * ids `u1` and `u2` sort `u1` first. Both users need a non-null name, and a non-null id on a
     * tie.
     */
    public int compareTo(SearchUser o) {
        int result = getuName().compareTo(o.getuName());
        if (result == 0) {
            result = getuId().compareTo(o.getuId());
        }
        return result;
    }

}
