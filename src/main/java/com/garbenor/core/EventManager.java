/*
 * Declares the contract for running business events by code. Runners registered per code do the
 * work, and listeners registered per code are told when an event ends. Events start either
 * synchronously through runEvent or asynchronously through pushEvent. Implementations decide
 * storage and threading.
 */
package com.garbenor.core;

/**
 * 本类用于业务事件的统一处理.<br>
 * */
public abstract class EventManager {

    public EventManager() {
    }

    /**
     * 事件业务执行剧本，将需要的业务逻辑封装到onEventRun中处理
     */
    public interface OnEventRunner {
        /**
         * Declared to throw Exception, so runner code need not catch its own failures.
         */
        public void onEventRun(Event event) throws Exception;
    }

    public interface OnEventListener {
        public void onEventRunEnd(Event event);
    }

    /**
     * 添加执行事件的办法
     */
    public abstract void registerEventRunner(int eventCode, OnEventRunner runner);

    /**
     * 添加事件的监听对象和感兴趣的事件，用于事件运行完毕的通知
     */
    public abstract void addEventListener(int eventCode, OnEventListener listener, boolean isMainThread);


    /**
     * 删除listener
     */
    public abstract void removeEventListener(int eventCode, OnEventListener listener);

    /**
     * 开启同步事件，返回执行的事件
     */
    public abstract Event runEvent(int eventCode, Object... params);


    /**
     * 开启异步事件
     */
    public abstract void pushEvent(int eventCode, Object... params);
}
