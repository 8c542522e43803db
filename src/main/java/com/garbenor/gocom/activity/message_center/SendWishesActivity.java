/*
 * Shows server-held wish and flower totals and lets the user either write a wish or send a flower,
 * then hands the chosen action back to the calling screen as an activity result. getData fetches
 * the totals from the server, first on a startup thread and then every 5 seconds on a Timer
 * thread. It stores them in fields and posts message codes to the handler, so the text views are
 * updated on the main thread. Both actions end with setResult and finish, and their extras carry
 * the user name, a province and which button was pressed. The timer is cancelled on back and on
 * destroy.
 */
package com.garbenor.gocom.activity.message_center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.personal_center.whitelists.WriteWishesActivity;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built on the chat screen so that onInitMessage can reuse its message setup, while its chat input
 * and list are hidden.
 */
public class SendWishesActivity extends ChatActivity implements View.OnClickListener{
	
	TextView flowersCountTv,wishesCountTv,addOneTv;
	ImageButton sendWishImbtn,sendFlowerImbtn;
	
	/**
	 * These are msg.what codes for the handler below, and each is matched there by a switch case.
	 */
	public static final int CHANGECOUNT = 0;
	public static final int WISHES = 1;
	public static final int SENDFLOWERS = 2;
	public static final int SENDWISHES = 3;
	public static final int FLOWERSCOUNT = 4;
	public static final int WISHESCOUNT = 5;
	public static final int FLOWERMOVE = 6;
	public static final int HIDELOGVIEW = 7;
	
	SharedPreferences myShare;
	String userId,userName;
	
	ImageView imLogo,flower;
	
	Timer mTimer;
	Timer mTimerHideLogo;
	
	TextView showCountTv;
	
	/**
	 * Static, so the value 1 set by a flower tap stays visible to other classes and instances
	 * after this screen closes.
	 */
	public static int CLICKSENDFLO = 0;
	
	SharedPreferences share;
	LinearLayout mapll;
	
	/**
	 * Written by the background fetch threads and read by the handler on the main thread.
	 */
	int flowernum = 0;
	int blessnum = 0;
	int allCount = 0;
	
	GCApplication app;
	String currentProvince;
	String strUserName;
	String urlToSendFlowers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myShare = getSharedPreferences("myDataShare",
				Activity.MODE_PRIVATE);
		// An empty string is used when no id is stored, and onInitMessage passes it on as the
		// group id.
		userId = myShare.getString("mid", "");
		userName = myShare.getString("mname", "");
		strUserName = GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser());
		try{
			this.setContentView(R.layout.activity_sendwishes);
		}catch(Exception e){
		}
		
		// Hides the parent chat screen's input and message list, so only the wishes layout is
		// shown.
		mEditView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		
		share = this.getSharedPreferences("setting", Activity.MODE_PRIVATE);
		
		// HttpUtils.doGetString does network I/O, which Android does not allow on the main thread,
		// so the first fetch runs on its own thread.
		new Thread(){
			@Override
			public void run() {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		initWidget();
		addListener();
		
		mTimer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				getData();
			}
		};
		// The first run comes after 5000 ms and then repeats every 5000 ms, so with the startup
		// thread the counts load at once and then refresh.
		mTimer.schedule(mTimerTask, 5000, 5000);
	}
	
	//从Asserver获取用户祝福数和送花数量和各个省的数据
	public void getData(){
		try{
			String strResult = "";
			String strUrl = GCApplication.getAsUrlPrefix()+"Bless/restful/bless/findBlessInfo";
			strResult = HttpUtils.doGetString(strUrl);
			
			JSONObject jObject = new JSONObject(strResult);
			if(jObject!=null){
				//获取祝福者数量
				if(jObject.has("blessnum")){
					String strBlessnum = (String)jObject.get("blessnum");
					float fBlessnum = Float.parseFloat(strBlessnum);
					blessnum = (int)fBlessnum;
					handler.sendEmptyMessage(WISHESCOUNT);
				}

				//获取送花数量
				if(jObject.has("flowernum")){
					
					String strFlowernum = (String)jObject.get("flowernum");
					
					float fFlowernum = Float.parseFloat(strFlowernum);
					
					flowernum = (int)fFlowernum;
					
					handler.sendEmptyMessage(FLOWERSCOUNT);

				}
				//获取各个省祝福数量以及经纬度
				if(jObject.has("provinces")){
					String proResult = jObject.getString("provinces");
					JSONArray jsonArray = new JSONArray(proResult);
					JSONObject provincesObj;
					double lot;
					double lat;
					String province;
					int num;
					for(int i=0;i<jsonArray.length();i++){
						provincesObj =(JSONObject)jsonArray.get(i);
						lot = provincesObj.getDouble("lot");
						lat = provincesObj.getDouble("lat");
						
						if(provincesObj.has("province")){
							province = provincesObj.getString("province");
							num = provincesObj.getInt("num");
							if(province.contains("null")){
								continue;
							}
						}
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onInitMessage(XMessage m, long nStartTs) {
		super.onInitMessage(m, nStartTs);
		// Outgoing messages are marked as group messages, with the stored user id and name as the
		// group id and name.
		m.setFromType(XMessage.FROMTYPE_GROUP);
		m.setGroupId(userId);
		m.setGroupName(userName);
	}
	
	public static void launchForResult(Activity activity,int requestCode){
		Intent intent = new Intent(activity,SendWishesActivity.class);
		// The caller receives the extras built in onAnimationEnd or onActivityResult in its own
		// onActivityResult.
		activity.startActivityForResult(intent, requestCode);
	}
	
	public void initWidget(){
        flowersCountTv = (TextView)findViewById(R.id.tv_count_flower);
		wishesCountTv = (TextView)findViewById(R.id.tv_count_wishes);
		
		sendWishImbtn = (ImageButton)findViewById(R.id.send_wish_imbtn);
		sendFlowerImbtn = (ImageButton)findViewById(R.id.send_flower_imbtn);
		
		flower = (ImageView)findViewById(R.id.flower);
		
		imLogo =(ImageView)findViewById(R.id.im_logo);
		
		addOneTv = (TextView)findViewById(R.id.addone);
	}
	
	public void addListener(){
		sendWishImbtn.setOnClickListener(this);
		sendFlowerImbtn.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
	}
	
	@Override
	protected void onBackPressedWeb(){
		super.onBackPressedWeb();
		// Stops polling once the screen is left. Timer.cancel has no further effect on later
		// calls, so the repeat in onDestroy does no harm.
		if(mTimer!=null){
		    mTimer.cancel();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mTimer!=null){
		    mTimer.cancel();
		}
	}
	
	//更新祝福数和送花数量
	Handler handler = new Handler(){

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CHANGECOUNT:
				break;
			case SENDWISHES:
				break;
			case FLOWERSCOUNT:
				try{
					flowersCountTv.setText(flowernum+"");
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case WISHESCOUNT:
				try{
					wishesCountTv.setText(blessnum+"");
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case SENDFLOWERS:
				flowersCountTv.setText(flowernum+"");
				break;
			case FLOWERMOVE:
				flower.setVisibility(View.VISIBLE);
				
				AnimationSet set = new AnimationSet(true);
				// Grows from nothing to 1.6 times its size around the absolute pixel pivot (1.5,
				// 1.5).
				ScaleAnimation scaleAnim = new ScaleAnimation(0, 1.6f, 0, 1.6f, 1.5f, 1.5f);
				set.addAnimation(scaleAnim);
				
				WindowManager m = getWindowManager();  
			    Display d = m.getDefaultDisplay();
			    // With a 1080 by 1920 display, the target is (-540, -960) relative to the flower's
			    // laid-out spot, which moves it up and to the left.
			    int x = -(d.getWidth()/2);
			    int y = -(d.getHeight()/2);
			    
			    // Starts at the view's pivot, shifted 200 px down, and ends at the half-screen
			    // offset.
			    TranslateAnimation tranAnim = new TranslateAnimation(Animation.ABSOLUTE, flower.getPivotX(), 
			    		Animation.ABSOLUTE, x, Animation.ABSOLUTE, flower.getPivotY()+200,
			    		Animation.ABSOLUTE, y);
			    set.addAnimation(tranAnim);
			    set.setInterpolator(new AccelerateInterpolator(0.2f));
			    set.setDuration(1000);
			    flower.startAnimation(set);
			    
			    // Attached while the 1000 ms set is already running. Its end callback hides the
			    // flower and returns the flower result, which closes the screen.
			    tranAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mToastManager.show(R.string.send_flo);
						flower.setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.putExtra("strUserName", strUserName);
						// A fixed default province is sent when none has been set.
						if(currentProvince==null){
							intent.putExtra("currentprovince", "北京市");
						}else{
							intent.putExtra("currentprovince", currentProvince);
						}
						// The caller tells the two actions apart by this value: "clickflobtn" here
						// and "clickwishbtn" for wishes.
						intent.putExtra("whichbtntoclick", "clickflobtn");
						setResult(Activity.RESULT_OK,intent);
					    finish();
					}
				});
				
				break;
			case HIDELOGVIEW:
				imLogo.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.send_wish_imbtn:
			new Thread(){
				@Override
				public void run() {
					try {
						// The worker thread only fills in the default province, which both result
						// paths also apply on their own.
						if(currentProvince==null){
							currentProvince = "北京市";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
			Intent in = new Intent(this,WriteWishesActivity.class);
			in.putExtra("presentname", strUserName);
			startActivityForResult(in, 1);
			break;
				
		case R.id.send_flower_imbtn:
			// Both buttons are disabled so that no further tap can start a second action before
			// the animation finishes the screen.
			sendFlowerImbtn.setEnabled(false);
			sendWishImbtn.setEnabled(false);
			handler.sendEmptyMessage(FLOWERMOVE);
			CLICKSENDFLO = 1;
			
			
			new Thread(){

				@Override
				public void run() {
					}
			}.start();
			
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.applaud_animation);
            addOneTv.setVisibility(View.VISIBLE);
            animation.setDuration(2000);
            addOneTv.startAnimation(animation);
            // Hides the "+1" label after 2000 ms, matching the duration of its animation.
            new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					addOneTv.setVisibility(View.GONE);
				}
			}, 2000);
			break;		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 页面关闭后停止轮询
		if(mTimer!=null){
		    mTimer.cancel();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// BACK equal to 1 marks a return from the wish editor without sending. The flag is reset
		// and this screen stays open.
		if(WriteWishesActivity.BACK==1){
			WriteWishesActivity.BACK = 0;
		}else{
			if(requestCode==1){
				// The editor's returned intent is reused as this screen's result, with the wish
				// text and the other extras added before finish.
				String wishesToSend = intent.getExtras().getString("wishcontent");
				intent.putExtra("wishcontent", wishesToSend);
				intent.putExtra("strUserName", strUserName);
				intent.putExtra("whichbtntoclick", "clickwishbtn");
				if(currentProvince==null){
					intent.putExtra("currentprovince", "北京市");
				}else{
					intent.putExtra("currentprovince", currentProvince);
				}
				
				setResult(Activity.RESULT_OK,intent);
			    finish();
				mToastManager.show(R.string.send_wish);
				}
		    }
	    }
}
