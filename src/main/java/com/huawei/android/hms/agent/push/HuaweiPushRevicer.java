/*
 * Handles Huawei push callbacks for the IM client. When a pass-through message arrives while the
 * app is in the background, it writes a log line and starts the GCIMSystem service with login and
 * reconnect flags so the IM connection is rebuilt. When a token arrives, it raises the
 * IM_SendMobileToken event so the token can be sent to the server. onEvent and onPushState have
 * empty bodies.
 */
package com.huawei.android.hms.agent.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.utils.StringUitls;

/**
 * 定义一个子类来继承PushReceiver，实现相关的PUSH事件
 * @Package :com.huawei.android.hms.agent.push
 * @ClassName :   HuaweiPushRevicer
 */
public class HuaweiPushRevicer extends PushReceiver
{

    /**
     * 收到push事件的回调
     * @param context: 上下文context
     * @param event Event 事件类型
     * @param extras Bundle 事件附带内容
     */
    @Override
    public void onEvent(Context context,
                        Event event,
                        Bundle extras)
    {
    	
    }

    /**
     * 收到push消息的回调，应用在后台时重新启动IM服务进行重连
     * @param msg ：透传内容
     * @param bundle ：透传消息内容
     * @return ：true:消息已处理 false:消息未处理
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) 
    {
        try
        {
        	// The restart happens only in the background. In the foreground the message is
        	// accepted with no action.
        	boolean isBack = GCApplication.isBackground();
    		if (isBack) {
    			StringBuffer sb=new StringBuffer();
				sb.append("收到华为透传消息");
				StringUitls.saveLogFile(sb);
			// Both extras are set to true, asking the service to log in and reconnect in one
			// start.
			Intent it = new Intent(GCApplication.getInstance(), GCIMSystem.class);
			it.putExtra("login", true);
			it.putExtra("reconnect", true);
			GCApplication.getInstance().startService(it);
		}
        	
            // Both this return and the one after the catch give true, so every message is reported
            // as handled, even when an exception is caught.
            return true;
        }
        
    catch (Exception e)
    {
        e.printStackTrace();

    }
    return true;
}

    /**
     * 消息反馈支持暂未实现
     */
    @Override
    public void onPushState(Context context, boolean pushState)
    {

    }
    /**
     * 收到token时的回调，将token发送到服务器
     */
    @Override
    public void onToken(Context context, String tag, Bundle extras)
    {
    	// The tag argument is passed as the event payload for the IM_SendMobileToken handler.
    	AndroidEventManager.getInstance().runEvent(EventCode.IM_SendMobileToken, tag);
    }

}
