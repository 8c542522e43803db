/*
 * Base activity for the app's screens. It subscribes each screen to app-wide events for IM login,
 * connection loss, account conflict and password errors. It reacts by showing a connection
 * overlay, updating the title, or showing logout dialogs. It also sends the user to a
 * lock-password screen after five minutes away or after the screen is unlocked. Subclasses set
 * their flags in onSetParam, which onCreate calls before reading them. All event callbacks arrive
 * in onEventRunEnd. Background time and lock state are shared through static fields and per-user
 * preference keys.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.base.ScreenListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.address_books.DetailDepartmentActivity;
import com.garbenor.gocom.activity.address_books.GroupDetailActivity;
import com.garbenor.gocom.activity.login_step.InputPasswordActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.login_step.StartActivity;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity registers itself as the listener for every managed event code, so all event results
 * come back through onEventRunEnd.
 */
public class GCBaseActivity extends BaseActivity implements EventManager.OnEventListener{

	/**
	 * When true, onStop checks this process's importance to decide whether the app went to the
	 * background.
	 */
	protected boolean mCheckProcessInfo = true;
	/**
	 * Turns on the connection overlay handling. It only takes effect if set in onSetParam, because
	 * onCreate reads it right after that call.
	 */
	protected boolean mNotifyConnection = false;
	/**
	 * When true, the activity finishes as soon as a GC_LoginActivityCreated event arrives.
	 */
	protected boolean mDestroyWhenLoginActivityLaunch = true;
	/**
	 * When true, the title switches to connecting or disconnected text while IM login runs.
	 */
	protected boolean mTitleShowConnectState = false;
	
	protected ToastManager mToastManager;
	
	/**
	 * One ScreenListener is shared by every activity. onStart creates it on demand, and onStop
	 * drops it when the app is found to be in the background.
	 */
	private static ScreenListener screenListener;

	/**
	 * Maps each event code to its registered listener, which is always this activity. A non-null
	 * entry means the code is already registered, so repeated calls do not register twice.
	 */
	private SparseArray<EventManager.OnEventListener> mMapCodeToListener;
	/**
	 * Runnables bound per event code. They run after the built-in handling in onEventRunEnd.
	 */
	private SparseArray<List<Runnable>> mMapCodeToEventEndRunnable;
	/**
	 * Used as a set: each key maps to itself, and onEventRunEnd tests membership with a default of
	 * -1.
	 */
	private SparseIntArray mMapDismissProgressDialogEventCode;	
	
	private static ActivityManager sActivityManager;
	private ImageView mImageViewPromptConnection;
	private View mViewNormal;
	private View mViewPromptConnection;
	/**
	 * A value of 0 means no dialog id has been generated yet. onEventRunEnd assigns one on first
	 * use.
	 */
	public int mDialogIdConflict;
	protected AlertDialog conflictDialog;
	protected AlertDialog passwordChangeDialog;
	public int mDialogIdUpdatePassWord;
	/**
	 * Each flag is set when its dialog is built. It is cleared when the user presses OK or when a
	 * later IM login succeeds.
	 */
	protected static boolean isShowConflictDialog;
	protected static boolean isShowPwdChangeDialog;
	/**
	 * Last time the screen went off or the app went to the background, in milliseconds. It is also
	 * written to preferences under a per-user key.
	 */
	protected static long sBackgroundTime;
	/** 屏幕关闭时为false，用户解锁屏幕后为true */
	protected static boolean mIsScreenOff = false;
    /** 维持Activity是否支持登录输入密码过或者超过五分钟到登录输入密码界面，
     * 如果登录输入过，或者五分钟以上锁屏，除了登录输入界面外，忽略其他界面跳转到解锁界面*/
	public static boolean isClicked = false;
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	public int mDialogIdPwdError;  
	/**
	 * When false, IM_LoginStart leaves the title text unchanged.
	 */
	private boolean canTitleChang = true;

	
	
	protected interface EventRunnable{
		void onEventRunEnd(Event event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToastManager = ToastManager.getInstance(getApplicationContext());
		
		if(sActivityManager == null){
			sActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		}
		// The hook runs before any flag is read, so subclasses can change mNotifyConnection and
		// mTitleShowConnectState here.
		onSetParam();
		if(mNotifyConnection){
			addAndManageEventListener(EventCode.IM_ConnectionInterrupt);
			addAndManageEventListener(EventCode.IM_Login);
			addAndManageEventListener(EventCode.IM_LoginStart);
			// When IM is not connected, the overlay is added with its normal view hidden and an
			// IM_Login event is pushed. The result comes back through onEventRunEnd, which then
			// removes or reveals the overlay.
			if(!GCApplication.isIMConnectionSuccess()){
				addConnectionPromptView();
				mEventManager.pushEvent(EventCode.IM_Login, 0);
			}
		}
		if(mTitleShowConnectState){
			// Codes already registered in the mNotifyConnection branch are skipped by the
			// duplicate check in addAndManageEventListener.
			addAndManageEventListener(EventCode.IM_Login);
			addAndManageEventListener(EventCode.IM_LoginStart);
		}
		// These three codes are registered for every screen, whatever the flags say.
		addAndManageEventListener(EventCode.IM_Conflict);
		addAndManageEventListener(EventCode.GC_LoginActivityCreated);
		addAndManageEventListener(EventCode.IM_Pwd_Error);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mViewPromptConnection != null)
			removeConnectionPromptView();
		// Unregisters each managed code from the event manager, then empties the map.
		if(mMapCodeToListener != null){
			int nCount = mMapCodeToListener.size();
			for(int nIndex = 0;nIndex < nCount;++nIndex){
				int nCode = mMapCodeToListener.keyAt(nIndex);
				mEventManager.removeEventListener(nCode, mMapCodeToListener.get(nCode));
			}
			mMapCodeToListener.clear();
		}
		if(mMapCodeToEventEndRunnable != null){
			mMapCodeToEventEndRunnable.clear();
		}
		// The map is cleared but not null here, so this call still removes the six built-in codes
		// from the event manager directly.
		removeAllListener();
	}
	
	private void removeAllListener(){
		removeEventListener(EventCode.IM_ConnectionInterrupt);
		removeEventListener(EventCode.IM_Login);
		removeEventListener(EventCode.IM_LoginStart);
		removeEventListener(EventCode.IM_Conflict);
		removeEventListener(EventCode.GC_LoginActivityCreated);
		removeEventListener(EventCode.IM_Pwd_Error);
	}
	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		// Supplies this app's title container, title text layouts and back icon to BaseActivity.
		attribute.mTitleLayoutId = R.id.viewTitleContainer;
		attribute.mTitleTextLayoutId = R.layout.textview_title;
		attribute.mTitleTextLeftId = R.layout.textview_title_left;
		attribute.mBackButtonResId = R.drawable.select_back_icon;
		attribute.mBackButtonLeftMargin = SystemUtils.dipToPixel(this, 0);
	}
	
	/**
	 * Hook for subclasses to set the protected flags before onCreate acts on them.
	 */
	protected void onSetParam(){
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	protected String getCameraSaveFilePath() {
		return FilePaths.getCameraSaveFilePath();
	}
	
	@Override
	protected View onCreateBackButton() {
		// The back button is an inflated TextView. setBackButtonText relies on this when it casts
		// mButtonBack.
		return LayoutInflater.from(this).inflate(R.layout.textview_titleback, null);
	}
	
	@Override
	protected RelativeLayout.LayoutParams onCreateBackButtonLayoutParams() {
		// The back button fills the title height and is aligned to the left. Its left margin comes
		// from onInitAttribute, which sets 0 dp.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.topMargin = SystemUtils.dipToPixel(this, 0);
		lp.leftMargin = mBaseAttribute.mBackButtonLeftMargin;
		return lp;
	}
	
	/**
	 * Returns the inflated view so the caller can attach its own click listener.
	 */
	protected View addButtonInTitleRight(int textResId){
		TextView v = (TextView)LayoutInflater.from(this).inflate(R.layout.textview_titleright, null);
		v.setText(textResId);
		v.setTextColor(getResources().getColor(R.color.title_right_text_color));
		addViewInTitleRight(v
				, ViewGroup.LayoutParams.WRAP_CONTENT
				, ViewGroup.LayoutParams.MATCH_PARENT
				,SystemUtils.dipToPixel(this, 14)
				,SystemUtils.dipToPixel(this, 6));
		return v;
	}
	
	protected View addImageButtonInTitleRight(int resId){
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setImageResource(resId);
		// The 60 dp left padding draws the icon 60 dp inside the button's left edge, with no
		// padding on the other sides.
		ib.setPadding(SystemUtils.dipToPixel(this, 60), 0, 0, 0);
		addViewInTitleRight(ib	
				,ViewGroup.LayoutParams.WRAP_CONTENT
				,ViewGroup.LayoutParams.WRAP_CONTENT
				,SystemUtils.dipToPixel(this, 14)
				,SystemUtils.dipToPixel(this, 8));
		return ib;
	}
	
	@SuppressLint("NewApi")
	protected View addImageButtonInTitleRight(Bitmap bmp){
		ImageButton ib = new ImageButton(this);
		// The bitmap is used as the button background rather than as its image, so it scales to
		// the button's bounds.
		ib.setBackground(new BitmapDrawable(bmp));
		addViewInTitleRight(ib	
				,ViewGroup.LayoutParams.WRAP_CONTENT
				,ViewGroup.LayoutParams.WRAP_CONTENT
				,SystemUtils.dipToPixel(this, 14)
				,SystemUtils.dipToPixel(this, 6));
		return ib;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Runs only when returning from the background; the flag is cleared first. The lock screen
		// opens only when all of these hold: a lock password exists, canLogin passes, at least
		// 300000 ms (5 × 60 × 1000) have passed, and isClicked is false. For example, 299999 ms
		// away shows no lock, while 300000 ms does.
		if (GCApplication.getIsBackGround()) {
			SharedPreferenceManager.putSPValue("GET_ISBACKGROUND"
					+ GCApplication.getLocalUser(), false);
			if(!TextUtils.isEmpty(GCApplication.getLockPwd())){
				if (GCApplication.getGoComIMConfig().canLogin(this)) {
					if (System.currentTimeMillis()
							- GCApplication.getBackGroundTime() >= 1000 * 60 * 5 && !isClicked) {
						// The per-user locked flag is saved and isClicked is set. Together they
						// stop later onStart calls in other activities from launching the lock
						// screen again.
						SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), true);
						isClicked = true;
						// When coming from the share flow, the locked flag is still saved but no
						// lock screen is launched.
						if(!ShareActivity.mFromShare){
							// isFromSplash is used once: it picks TYPE_FromSplash a single time
							// and is then reset.
							if(StartActivity.isFromSplash){
							StartActivity.isFromSplash = false;
							InputPasswordActivity.launch(this, InputPasswordActivity.TYPE_FromSplash);
						   }else{
						    InputPasswordActivity.launch(this, InputPasswordActivity.TYPE_AUTH);
						   }
						}
					}
				}
			}
		}
		
		if(screenListener == null){
			screenListener = new ScreenListener(getApplicationContext());
		}
		
		// Called on every onStart, with a new callback bound to the current activity.
		screenListener.requestScreenStateUpdate(new ScreenListener.ScreenStateListener() {
			
		    @Override
		    public void onScreenOn() {

		    }
		    @Override
		    public void onUserPresent() {
		        // mIsScreenOff is false at start and after each screen-off, so only the first
		        // unlock in each off/on cycle checks the lock. Unlike onStart, this path does not
		        // check isClicked.
		        if(!mIsScreenOff){
		            mIsScreenOff = true;
		            if(!TextUtils.isEmpty(GCApplication.getLockPwd())){
			            if (GCApplication.getGoComIMConfig().canLogin(GCBaseActivity.this)) {
			                if (System.currentTimeMillis()- GCApplication.getBackGroundTime() >= 1000 * 60 * 5) {
			                    SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), true);
			                    isClicked = true;
			                    if(StartActivity.isSplashForSceen){
									StartActivity.isSplashForSceen = false;
									InputPasswordActivity.launch(GCBaseActivity.this, InputPasswordActivity.TYPE_FromSplash);
								}else{
									InputPasswordActivity.launch(GCBaseActivity.this, InputPasswordActivity.TYPE_AUTH);
								}
			                }
			           }
		            }
		        }
		    }
		    @Override
		    public void onScreenOff() {
		        // Records the screen-off moment both in the static field and in preferences.
		        // commit writes synchronously, before the callback returns.
		        mIsScreenOff = false;
				sBackgroundTime = System.currentTimeMillis();
				sp.edit().putLong("GET_BACKGROUNDTIME" + GCApplication.getLocalUser(),
						sBackgroundTime).commit();

		    }
		});
		
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Looks up this app's own process by package name, using sActivityManager from onCreate.
		// If its importance is one of four listed values, the app is treated as backgrounded. The
		// loop stops at the first match either way.
		if(mCheckProcessInfo){
			List<ActivityManager.RunningAppProcessInfo> listAppProcessInfo = sActivityManager.getRunningAppProcesses();
			if(listAppProcessInfo != null){
				String strPackageName = this.getPackageName();
				for(ActivityManager.RunningAppProcessInfo pi : listAppProcessInfo){
					if(pi.processName.equals(strPackageName)){
						if(pi.importance == 300
							|| pi.importance == 130
							|| pi.importance == 400
							|| pi.importance == 200){
							
							SharedPreferenceManager.putSPValue("GET_ISBACKGROUND"
									+ GCApplication.getLocalUser(), true);
							// Exceptions are swallowed here, so a null or already stopped listener
							// does not stop the rest of the background handling.
							try {
								screenListener.stopScreenStateUpdate();
								screenListener = null;
							} catch (Exception e) {
								
							}
							sBackgroundTime = System.currentTimeMillis();
							sp.edit().putLong("GET_BACKGROUNDTIME" + GCApplication.getLocalUser(),
									sBackgroundTime).commit();
							// Notifies AppBackground listeners only after the background time has
							// been saved.
							mEventManager.runEvent(EventCode.AppBackground);			
						}
						break;
					}
				}
			}
		}
		
	}
	
	protected void startUnConnectionAnimation(){
		// Works only while the overlay exists and its normal view is visible. Clearing the
		// background first makes getBackground return the new AnimationDrawable from the animation
		// list.
		if(mViewPromptConnection != null && mViewNormal.getVisibility() == View.VISIBLE){
			mImageViewPromptConnection = (ImageView) mViewPromptConnection.findViewById(R.id.imageView);
			if(mImageViewPromptConnection != null){
				mImageViewPromptConnection.setBackgroundDrawable(null);
				mImageViewPromptConnection.setBackgroundResource(R.drawable.animlist_prompt_connection);
				final AnimationDrawable d = (AnimationDrawable) mImageViewPromptConnection.getBackground();
				d.start();
			}
		}
	}
	
	private void addConnectionPromptView(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The overlay is attached to the WindowManager rather than to the activity's layout. It
		// starts with its normal view hidden.
		mViewPromptConnection = LayoutInflater.from(this).inflate(R.layout.prompt_connection, null);
		mViewNormal = mViewPromptConnection.findViewById(R.id.viewNormal);
		mViewNormal.setVisibility(View.GONE);
		
		// The window flags make the overlay non-focusable and non-touchable, so input passes
		// through to the activity. It sits 45 dp below the top of the screen.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,PixelFormat.RGBA_8888);
		lp.y = SystemUtils.dipToPixel(this, 45);
		lp.gravity = Gravity.TOP;
		// If the activity is finishing, the reference is still kept but the view is never
		// attached. This is why removeConnectionPromptView checks getParent.
		if(!isFinishing()){
			wm.addView(mViewPromptConnection,lp);
		}
	}
	
	/**
	 * removeView is skipped when the overlay was never attached, but the reference is always
	 * dropped, so later checks treat the overlay as gone.
	 */
	private void removeConnectionPromptView(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if(mViewPromptConnection.getParent() != null){
			wm.removeView(mViewPromptConnection);
		}
		mViewPromptConnection = null;
	}
	
	/**
	 * Opens a details screen based on the runtime type. Any other type is ignored.
	 */
	protected void launchDetails(Object obj){
		if ( obj instanceof Departmember ) {
			final Departmember dm = (Departmember) obj;   
			if(dm.isUser()){
				launchUserDetails(dm.getId(),dm.getName());
			}else{
				launchDepartmemberDetails(dm);
			}
		}else if(obj instanceof GroupMember){
			GroupMember gm = (GroupMember) obj;
			launchUserDetails(gm.getId(), gm.getName());
		}
		else if(obj instanceof User){
			User u = (User) obj;
			launchUserDetails(u.getId(), u.getName());
		}
		else if(obj instanceof Group){
			GroupDetailActivity.launch(this, ((Group)obj).getId(),((Group)obj).getName());
		}
	}
	
	protected void launchDepartmemberDetails(Departmember dm){
		if(dm.isUser()){
			launchUserDetails(dm.getId(), dm.getName());
		}else{
			// The keys id, name, memo and domain are the values DetailDepartmentActivity receives
			// alongside the Departmember itself.
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("id", dm.getId());
			values.put("name", dm.getName());
			values.put("memo", dm.getMemo());
			values.put("domain", dm.getMemo());
			DetailDepartmentActivity.launch(this, values, dm);
		}
	}
	
	protected void launchUserDetails(String id,String name){
		DetailUserActivity.launch(this, id, name);
	}
	
	protected void handleUserItemClick(String id, String name){
		SingleChatActivity.launch(this, id, name);
	}
	
	/**
	 * Users open user details. All other Departmembers go to launchDepartmemberDetails.
	 */
	protected void handleUserItemClick(Departmember dm, String id, String name){
		if(dm.isUser()){
			launchUserDetails(dm.getId(), dm.getName());
		}else{
			launchDepartmemberDetails(dm);
		}
	}

	protected void handleGroupItemClick(String id, String name){
		GroupChatActivity.launch(this, id, name);
	}

	/**
	 * The base class only warns when the id belongs to the local user. For any other id it does
	 * nothing.
	 */
	protected void handleUserItemClickRadio(String id, String name){
		if(GCApplication.isLocalUser(id)){
			mToastManager.show(R.string.toast_cannot_chat_with_self);
		}
	}
	
	/**
	 * Depends on onCreateBackButton having created a TextView.
	 */
	protected void setBackButtonText(int resId){
		((TextView)mButtonBack).setText(resId);
		((TextView)mButtonBack).setTextColor(Color.BLACK);
	}

	protected void addAndManageEventListener(int eventCode){
		addAndManageEventListener(eventCode, false);
	}
	
	/**
	 * Registration happens once per code. The dismiss mark only ever accumulates: a later call
	 * with false does not unmark a code.
	 */
	protected void addAndManageEventListener(int eventCode,boolean bDismissProgressDialog){
		if(mMapCodeToListener == null){
			mMapCodeToListener = new SparseArray<EventManager.OnEventListener>();
		}
		if(mMapCodeToListener.get(eventCode) == null){
			mMapCodeToListener.put(eventCode, this);
			mEventManager.addEventListener(eventCode, this,false);
		}
		if(bDismissProgressDialog){
			if(mMapDismissProgressDialogEventCode == null){
				mMapDismissProgressDialogEventCode = new SparseIntArray();
			}
			mMapDismissProgressDialogEventCode.put(eventCode, eventCode);
		}
	}
	
	/**
	 * Removes only the listener. Any dismiss mark or bound runnables for the code stay in place.
	 */
	protected void removeEventListener(int eventCode){
		if(mMapCodeToListener != null){
			mMapCodeToListener.remove(eventCode);
			mEventManager.removeEventListener(eventCode, this);
		}
	}
	
	/**
	 * Runnables keep their binding order. Binding the same runnable twice makes it run twice. They
	 * run only for events delivered to this activity, which in this class means codes registered
	 * through addAndManageEventListener.
	 */
	protected void bindEventListenerRunnable(int eventCode,Runnable run){
		if(mMapCodeToEventEndRunnable == null){
			mMapCodeToEventEndRunnable = new SparseArray<List<Runnable>>();
		}
		List<Runnable> listRunnable = mMapCodeToEventEndRunnable.get(eventCode);
		if(listRunnable == null){
			listRunnable = new LinkedList<Runnable>();
			mMapCodeToEventEndRunnable.put(eventCode, listRunnable);
		}
		listRunnable.add(run);
	}
	
	protected void unbindEventListenerRunnable(int eventCode,Runnable run){
		if(mMapCodeToEventEndRunnable != null){
			List<Runnable> listRunnable = mMapCodeToEventEndRunnable.get(eventCode);
			if(listRunnable != null){
				// List.remove(Object) removes only the first equal occurrence.
				listRunnable.remove(run);
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		final int code = event.getEventCode();
		if(mMapDismissProgressDialogEventCode != null && mMapDismissProgressDialogEventCode.get(code, -1) != -1){
			dismissProgressDialog();
			dismissXProgressDialog();
		}
		if(code == EventCode.IM_Conflict){
			// Parameter 0 must be an Integer. A value of 1 shows the password-changed dialog; any
			// other value shows the conflict dialog.
			int savetype = (Integer) event.getParamAtIndex(0);
			
			if(savetype == 1){
				if (mDialogIdUpdatePassWord == 0) {
					// Activity.showDialog calls onCreateDialog only the first time an id is shown
					// and reuses that dialog afterwards. So each id is generated once and its
					// dialog is built once.
					mDialogIdUpdatePassWord = generateDialogId();
				}
				showDialog(mDialogIdUpdatePassWord);
			}else{
				if (mDialogIdConflict == 0) {
					mDialogIdConflict = generateDialogId();
				}
				showDialog(mDialogIdConflict);
			}
			
		}else if(code == EventCode.GC_LoginActivityCreated){
			if(mDestroyWhenLoginActivityLaunch){
				this.finish();
			}
		}else if(code == EventCode.IM_Pwd_Error){
			if (mDialogIdPwdError == 0) {
				mDialogIdPwdError = generateDialogId();
			}
			showDialog(mDialogIdPwdError);
		}else if (code == EventCode.IM_Login){
			// A successful connection hides any open conflict or password-changed dialog and
			// resets its static flag.
			if(GCApplication.isIMConnectionSuccess()){
				if(conflictDialog!=null){
					conflictDialog.dismiss();
					isShowConflictDialog=false;
				}
				if(passwordChangeDialog!=null){
					passwordChangeDialog.dismiss();
					isShowPwdChangeDialog=false;
				}
			}
		}
		
		if(this.mNotifyConnection){
			// Overlay states: successful login removes it, and failed login reveals the normal
			// view. An interruption adds the overlay (normal view hidden) or reveals the existing
			// one. A login start ensures the overlay exists and hides the normal view.
			if(code==EventCode.IM_Login){
				if(GCApplication.isIMConnectionSuccess()){
					if(mViewPromptConnection != null)
						removeConnectionPromptView();
				}
				else if(mViewPromptConnection != null){
					mViewNormal.setVisibility(View.VISIBLE);
				}
			}
			else if(code == EventCode.IM_ConnectionInterrupt){
				if(mViewPromptConnection == null){
					addConnectionPromptView();
				}
				else{
					mViewNormal.setVisibility(View.VISIBLE);
				}
			}
			else if(code==EventCode.IM_LoginStart){
				if(mViewPromptConnection == null){
					addConnectionPromptView();
				}
				mViewNormal.setVisibility(View.GONE);
			}
		}
		
		if(this.mTitleShowConnectState){
			if(code==EventCode.IM_LoginStart){
				if(canTitleChang){
				mTextViewTitle.setText(R.string.connecting);
				}
			}
			else if(code==EventCode.IM_Login){
				// The title uses event.isSuccess(), while the overlay above uses
				// GCApplication.isIMConnectionSuccess(). A title string takes precedence over the
				// title string resource id.
				if(event.isSuccess()){
					if(TextUtils.isEmpty(mBaseAttribute.mTitleText))
						mTextViewTitle.setText(mBaseAttribute.mTitleTextStringId);
					else
						mTextViewTitle.setText(mBaseAttribute.mTitleText);
				}
				else{
					mTextViewTitle.setText(R.string.disconnect);
				}
			}
		}
		
		if(this.mMapCodeToEventEndRunnable != null){
			List<Runnable> listRunnable = mMapCodeToEventEndRunnable.get(code);
			if(listRunnable != null){
				// A runnable must not bind or unbind runnables for the same code while it runs,
				// because the LinkedList iterator would throw ConcurrentModificationException.
				for(Runnable run : listRunnable){
					run.run();
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == mDialogIdConflict) {  
		    isShowConflictDialog=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setMessage(R.string.dialogmessage_logout)  
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
			// OK logs out, sets MainActivity.finishSource to 1, clears the per-user locked flag
			// and opens the login screen.
			GCApplication.loginOut();
 			MainActivity.finishSource = 1;
 			isShowConflictDialog=false;
 			SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
 			LoginActivity.launch(GCBaseActivity.this);
	        }  
	      });  
			conflictDialog = builder.create();  
			dialog = conflictDialog;
		}    
		 else if(id == mDialogIdUpdatePassWord){ 
			 isShowPwdChangeDialog=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setMessage(R.string.dialogmessage_updatepwd) 
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
			GCApplication.loginOut();
 			MainActivity.finishSource = 1;
 			isShowPwdChangeDialog=false;
 			SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
 			LoginActivity.launch(GCBaseActivity.this);
	        }  
	      });  
			passwordChangeDialog = builder.create();  
			dialog = passwordChangeDialog;
		}else if(id==mDialogIdPwdError){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setMessage(R.string.login_pwd_error)  
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
			GCApplication.loginOut();
 			MainActivity.finishSource = 1;
 			SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
 			LoginActivity.launch(GCBaseActivity.this);
	        }  
	      });  
			dialog = builder.create();  
		}
		else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Builds the same dialogs on the given context instead of this activity. The context must be
	 * an Activity, because the OK handlers cast it before launching login. These dialogs set no
	 * static flags and are not kept in fields.
	 */
	protected Dialog onCreateDialogActivity(int id , final Context context) {
		Dialog dialog;
		if (id == mDialogIdConflict) {  
			AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			builder.setMessage(R.string.dialogmessage_logout)  
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
			GCApplication.loginOut();
 			MainActivity.finishSource = 1;
 			SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
 			LoginActivity.launch((Activity)context);
	        }  
	      });  
			dialog = builder.create();  
		}    
		 else if(id == mDialogIdUpdatePassWord){ 
			AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			builder.setMessage(R.string.dialogmessage_updatepwd) 
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
			GCApplication.loginOut();
 			MainActivity.finishSource = 1;
 			SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
 			LoginActivity.launch((Activity)context);
	        }  
	      });  
			dialog = builder.create();  
		}else if(id==mDialogIdPwdError){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);  
			builder.setMessage(R.string.login_pwd_error)  
			.setCancelable(false)  
			.setPositiveButton(R.string.ok,  
			new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {   
 			// Here OK on the password-error dialog only opens the login screen, with no logout and
 			// no change to the locked flag.
 			LoginActivity.launch((Activity)context);
	        }  
	      });  
			dialog = builder.create();    
		}
		else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	

}
