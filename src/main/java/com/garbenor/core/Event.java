/*
 * Carries one business event: an integer code and input parameters going in, and a success flag,
 * failure message and list of return values coming out. Two events are equal when their codes
 * match and their parameter arrays hold equal elements in order. hashCode uses the code alone,
 * which stays consistent with that rule.
 */
package com.garbenor.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本类是事件处理的Event基类，用于封装事件
 *
 */
public class Event implements Serializable {

    protected final int mEventCode;
    protected Object[] mParams;
    protected boolean mIsSuccess = false;
    protected String mFailMessage;
    protected List<Object> mReturnParams;
    //增加事件是否运行过
    public boolean isHaveBeenRun = false;

    public Event(int eventCode,
                 Object[] params) {
        mEventCode = eventCode;
        mParams = params;
    }

    public int getEventCode() {
        return mEventCode;
    }

    @Override
    public int hashCode() {
        return mEventCode;
    }

    /**
     * 本方法用于判断是否为同一个事件对象.<br>
     *
     * @param object 另一个事件
     * @return true为同一个，false不是同一个
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || !(object instanceof Event)) {
            return false;
        }
        Event requestEvent = (Event) object;
        // Arrays.equals compares element by element with equals, so new Event(5, new
        // Object[]{"a"}) equals another event built the same way, and both hash to 5; two null
        // arrays also count as equal.
        return getEventCode() == requestEvent.getEventCode()
                && Arrays.equals(mParams, requestEvent.getParams());
    }

    public void setSuccess(boolean bSuccess) {
        mIsSuccess = bSuccess;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * 本方法用于获取输入的参数对象.
     */
    public Object[] getParams() {
        return mParams;
    }

    /**
     * 本方法用于获取对应索引的输入参数.
     * 有可能没有，所以此时返回null
     */
    public Object getParamAtIndex(int index) {
        // Returns null both when there is no array and when the index is past its end, so a null
        // result cannot tell a missing parameter from a stored null.
        if (mParams != null && mParams.length > index) {
            return mParams[index];
        }
        return null;
    }

    /**
     * 设置事件失败返回的原因或错误码
     */
    public void setFailMessage(String msg) {
        mFailMessage = msg;
    }

    /**
     * 获取事件失败返回的定义的错误码或失败原因
     */
    public String getFailMessage() {
        return mFailMessage;
    }

    /**
     * 业务执行失败是否是网络问题
     */
    public boolean isFailByNet() {
        // A null message is read as a network failure, so a handler reporting any other kind of
        // failure must set a message.
        if(mFailMessage == null){
            return true;
        }
        return false;
    }

    public void addReturnParam(Object obj) {
        // The list is created on first add, so getReturnParamAtIndex returns null until a value is
        // added; values keep their insertion order.
        if (mReturnParams == null) {
            mReturnParams = new ArrayList<>();
        }
        mReturnParams.add(obj);
    }

    public Object getReturnParamAtIndex(int index) {
        if (mReturnParams != null && index < mReturnParams.size()) {
            return mReturnParams.get(index);
        }
        return null;
    }

    public boolean isHaveBeenRun() {
        return isHaveBeenRun;
    }

    public void setHaveBeenRun(boolean haveBeenRun) {
        isHaveBeenRun = haveBeenRun;
    }
}
