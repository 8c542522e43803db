/*
 * Represents one group from a search result. The XML-reading constructor copies the attributes of
 * the element the parser is currently on into string fields. Every value is kept as text,
 * including count, open and the timestamps. Groups sort by name and then by id, so they can go
 * into sorted collections or be passed to `Collections.sort`.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class SearchGroup extends IDObject implements Serializable, Comparable<SearchGroup>{

    /**
     * Keeps the raw attributes parsed in the XML constructor. The no-argument constructor leaves
     * this helper empty.
     */
    final AttributeHelper mAttris = new AttributeHelper();

    private String gId;

    private String gName;

    private String gType;

    private String isOpen;

    private String myRole;

    private String gDomain;

    private String count;

    private String catalog;

    private String description;

    private String updateTime;

    private String usersStamp;


    /**
     * Leaves every field null; callers fill the group through the setters.
     */
    public SearchGroup() {
    }

    /**
     * 解析群的消息
     *
     * @param parser
     */
    public SearchGroup(XmlPullParser parser) {
        // Reads only the attributes of the current start tag and does not move the parser. The
        // caller must have positioned the parser on the group element before constructing.
        mAttris.parserAttribute(parser);
        // Each attribute name maps to one setter, e.g. `myrole` goes to `setMyRole` and
        // `usersstamp` goes to `setUsersStamp`. Any exception while copying is printed, and the
        // fields set so far are kept.
        try {
            this.setgId(mAttris.getAttributeValue("id"));
            this.setgName(mAttris.getAttributeValue("name"));
            this.setgType(mAttris.getAttributeValue("type"));
            this.setIsOpen(mAttris.getAttributeValue("open"));
            this.setMyRole(mAttris.getAttributeValue("myrole"));
            this.setgDomain(mAttris.getAttributeValue("domain"));
            // The count is stored as the attribute's text, not as a number.
            this.setCount(mAttris.getAttributeValue("count"));
            this.setCatalog(mAttris.getAttributeValue("catalog"));
            this.setDescription(mAttris.getAttributeValue("description"));
            this.setUpdateTime(mAttris.getAttributeValue("updatetime"));
            this.setUsersStamp(mAttris.getAttributeValue("usersstamp"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getgId() {
        return gId;
    }

    public void setgId(String gId) {
        this.gId = gId;
    }

    public String getgName() {
        return gName;
    }

    public void setgName(String gName) {
        this.gName = gName;
    }

    public String getgType() {
        return gType;
    }

    public void setgType(String gType) {
        this.gType = gType;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getMyRole() {
        return myRole;
    }

    public void setMyRole(String myRole) {
        this.myRole = myRole;
    }

    public String getgDomain() {
        return gDomain;
    }

    public void setgDomain(String gDomain) {
        this.gDomain = gDomain;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUsersStamp() {
        return usersStamp;
    }

    public void setUsersStamp(String usersStamp) {
        this.usersStamp = usersStamp;
    }

    @Override
    public String getId() {
        return gId;
    }

    /**
     * Orders by name, and by id only when names are equal. For example, `Alpha` comes before
     * `Beta`, and two groups named `Team` with ids `g1` and `g2` sort `g1` first. Both groups need
     * a non-null name, and a non-null id when their names tie, because `compareTo` is called on
     * these values.
     */
    public int compareTo(SearchGroup o) {
        int result = getgName().compareTo(o.getgName());
        if (result == 0) {
            result = getgId().compareTo(o.getgId());
        }
        return result;
    }
}
