/*
 * Shows the local address book as a list on top of AddressBooksBaseActivity and routes taps,
 * long-presses and search to other screens. Tapping the search field slides the title and search
 * bar up, moves the search image right, and 350 ms later opens the enhanced search screen; the
 * static moveAddressTag flag tells onResume to play the reverse animation when the user comes
 * back. Item clicks open user or group details or, by matching the row's tvName text against
 * string resources, the organization book, group list, subscription list or organization
 * description page. A long-press stores the item with setTag, and the context menu reads it back
 * with getTag to title itself and push a delete event. Event completions refresh the list or close
 * the progress dialog.
 */
package com.garbenor.gocom.activity.address_books;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.EnhancedSearchActivity;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.IDObject;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

public class AddressBooksActivity extends AddressBooksBaseActivity implements AdapterView.OnItemLongClickListener{
	
	/**
	 * Id of the only entry this class adds to the context menu; onContextItemSelected matches on
	 * it.
	 */
	private static final int 		MENU_ID_DELETE = 1;
	
	/**
	 * Millisecond timestamps from System.currentTimeMillis, used together to ignore search taps
	 * that come too soon.
	 */
	private long lastTouchTime ;
	private long nowTouchTime;
	private long startMoveTime;
	/**
	 * Static so the value survives the trip to the search screen; it is set when the slide-out
	 * animation runs and cleared in onResume after the reverse animation.
	 */
	public static boolean moveAddressTag = false;
	/**
	 * X position of searchImage before it slides right, saved so onResume can move it back.
	 */
	public static float searchAddressXOringe;	
	private Animator mAnimationSearch;
	private float titleHeight;
	/**
	 * Height used as the starting offset of the search bar's slide-down animation in onResume.
	 */
	private float searchHeight;
	private EditText etSearch;
	private View titleMessage;
	private View searchBar;
	private RelativeLayout  searchImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list gets a context menu; the long-click listener runs first and stores the pressed
		// item for onCreateContextMenu.
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
		
		addAndManageEventListener(EventCode.GC_AddressBooksChanged);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		// These two codes go straight to the global manager rather than through
		// addAndManageEventListener, so onDestroy removes them by hand.
		AndroidEventManager.getInstance().addEventListener(EventCode.GET_ORG_READ_URL, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.GET_ORG_TOOLS_URL, this, false);
		etSearch=(EditText) findViewById(R.id.etSearch);
		titleMessage = findViewById(R.id.address_title);
		searchBar = findViewById(R.id.search_bar);
		searchImage=(RelativeLayout) findViewById(R.id.search_image);
		// Not focusable, so a tap does not open the keyboard here; the touch listener opens the
		// search screen instead.
		etSearch.setFocusable(false);
		etSearch.setOnTouchListener(new View.OnTouchListener(){
			// Kept across taps so a newer tap can interrupt a launch thread that is still waiting.
			private Thread actionThread;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					nowTouchTime = System.currentTimeMillis();
					// A tap is accepted only if more than 1000 ms have passed since the last
					// accepted one and more than 450 ms since onResume began the return animation.
					// Taps at 5000 and 5800 ms: the second is ignored because 800 is not over
					// 1000.
					if((nowTouchTime - lastTouchTime > 1000) && (nowTouchTime - startMoveTime > 450)){
						lastTouchTime = nowTouchTime ;
						Rect rectangle = new Rect();
						Window window= getWindow();
						// The top of the visible frame is where the window content starts, and the
						// search bar is translated by that value.
						window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
						// Moves the title up by its own height so it leaves the view.
						CommonUtils.goTranslateUP(titleMessage,-titleMessage.getHeight());
						CommonUtils.goTranslateUP(searchBar,rectangle.top);
						searchAddressXOringe=searchImage.getX();
						CommonUtils.goTranslateRight(searchImage,AddressBooksActivity.this,0f);
						
						AddressBooksActivity.moveAddressTag = true;
						if (actionThread != null) {
							actionThread.interrupt();
						}
						actionThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Waits 350 ms so the slide animation can play before the
									// search screen opens.
									Thread.currentThread().sleep(350);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								etSearch.setEnabled(true);
								EnhancedSearchActivity.launch(AddressBooksActivity.this);
							}
						});
						actionThread.start(); 
					}
				}
				// Every touch event, including ACTION_DOWN, is consumed, so the EditText's own
				// touch handling never runs.
				return true;
			}
			
		});
		
	}
	
	@Override
	protected void onResume() {
		// Set before super.onResume runs, with the title reset to the address book string.
		isLocalAddress = true;
		mChooseType = 0;
		if(mTextViewTitle != null){
			mTextViewTitle.setText(getString(R.string.addressbooks));
		}
		super.onResume();
		
		// 请求本地组织结构数据
		mEventManager.pushEvent(EventCode.GET_ORG_TOOLS_URL);
		// 请求组织结构说明文档
		mEventManager.pushEvent(EventCode.GET_ORG_READ_URL);
		// Only true when coming back after the search slide-out; the flag is cleared at the end so
		// the animation plays once.
		if(moveAddressTag){
			// Starts the 450 ms window in which the touch listener ignores search taps while this
			// animation runs.
			startMoveTime = System.currentTimeMillis();
			titleHeight = getResources().getDimension(R.dimen.title_height);
			searchHeight = getResources().getDimension(R.dimen.search_height);
			Rect rectangle = new Rect();
			Window window= getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			CommonUtils.goTranslateUP(titleMessage,0);
			// Slides the search bar from searchHeight above its place back to 0.
			mAnimationSearch = ObjectAnimator.ofFloat(searchBar, "translationY", new float[]{-searchHeight,0f});
			mAnimationSearch.start();
			CommonUtils.goTranslateRight(searchImage,this,searchAddressXOringe);
			moveAddressTag = false;
		}
		
		// 如果通讯录的3个子项已经加载出来，且说明文档url不为空，才需要判断是否已读
		if (!TextUtils.isEmpty(GCApplication.smartOrg) && null != orgSection) {
			orgSection.doForReadStatus(orgSection.mViewHolder);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener(EventCode.GET_ORG_READ_URL,this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.GET_ORG_TOOLS_URL,this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.addressbooks;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		// A change triggers a new fetch; the fetch's completion closes the progress dialog, and a
		// group rename does both.
		if(code == EventCode.GC_AddressBooksChanged){
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}else if(code == EventCode.GC_GetAddressBooks){
			dismissProgressDialog();
		}else if(code == EventCode.IM_ChangeGroupName){
			dismissProgressDialog();
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}
	}


	@Override
	public void onBackPressed() {
		// Reset to 0 on back, while the logout dialogs set it to 1 before opening login.
		MainActivity.finishSource=0;
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Data rows open user or group details; rows with other item types, or null, do nothing
		// here.
		Object obj = parent.getItemAtPosition(position);
		if (null != obj) {
			isRefresh = false;
			if (obj instanceof User) {
				User user = (User) obj;
				DetailUserActivity.launch(AddressBooksActivity.this, user.getId(), user.getName());
			} else if (obj instanceof Group) {
				Group group = (Group) obj;
				GroupDetailActivity.launch(AddressBooksActivity.this, group.getId(), group.getName());
			}
		}
		// Fixed section rows are recognized only by their displayed tvName text compared with
		// string resources, so changing those strings changes which row matches.
		if(((TextView)view.findViewById(R.id.tvName)) !=null){
			if(getString(R.string.addressbooks_online).equals(((TextView)view.findViewById(R.id.tvName)).getText())){
				Intent intent = new Intent(this, com.garbenor.gocom.activity.address_books.OrganizationAddressBookActivity.class);
				intent.putExtra("chooseType", 0);
				startActivity(intent);
			}else if(getString(R.string.group).equals(((TextView)view.findViewById(R.id.tvName)).getText())){
				Intent intent = new Intent(this, com.garbenor.gocom.activity.address_books.GroupListActivity.class);
				startActivity(intent);
			}else if(getString(R.string.subscription).equals(((TextView)view.findViewById(R.id.tvName)).getText())){
				ServiceNumberActivity.launch(this);
			}else if(getString(R.string.org_description).equals(((TextView)view.findViewById(R.id.tvName)).getText())){
				// Needs both a network connection and a non-empty smartOrg URL; if either is
				// missing the disconnect toast is shown.
				if(SystemUtils.isNetworkAvailable(AddressBooksActivity.this)){
					if(!TextUtils.isEmpty(GCApplication.smartOrg)) {
						NetAppWebViewActivity.launch(AddressBooksActivity.this,"", GCApplication.smartOrg);
						if (null != orgSection) {
							orgSection.doForReadStatus(orgSection.mViewHolder);
						}
					} else {
						mToastManager.show(R.string.toast_disconnect);
					}
				} else {
					mToastManager.show(R.string.toast_disconnect);
				}
			}
		}
	}
	
	@Override
	protected void dismissXProgressDialog() {
		dismissXProgressDialogForActivityGroup();
	}
	
	@Override
	protected void showXProgressDialog() {
		showXProgressDialogForActivityGroup();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		final AlertDialog oAlertDialog;
		Dialog dialog;
		if(id == mDialogIdConflict){
            // Builders use AddressBooksNewActivity.group as their context rather than this
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
            // Not cancelable, so the dialog closes only through OK, which logs out, marks
            // finishSource 1 and opens login.
            oAlertDialog = builder.setMessage(R.string.dialogmessage_logout)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, 
            		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	//退出账号清除缓存数据
        					GCApplication.loginOut();	
        					MainActivity.finishSource = 1;
        					LoginActivity.launch(AddressBooksNewActivity.group);
                        }
                    }
            ).create();
		}else if(id == mDialogIdUpdatePassWord){
			AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
            oAlertDialog = builder.setMessage(R.string.dialogmessage_updatepwd)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, 
            		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	//退出账号清除缓存数据
        					GCApplication.loginOut();
        					MainActivity.finishSource = 1;
        					LoginActivity.launch(AddressBooksNewActivity.group);
        					
                        }
                    }
            ).create();
		}else if(id == mDialogIdPwdError){
			AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
            oAlertDialog = builder.setMessage(R.string.login_pwd_error)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, 
            		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
        					// For a password error only the login screen is opened, with no logout
        					// call.
        					LoginActivity.launch(AddressBooksNewActivity.group);
                        }
                    }
            ).create();
		}else{
			// Any id other than these three is handled by the superclass.
			dialog = super.onCreateDialog(id);
			return dialog;
		}
		return oAlertDialog;
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns false when an item exists so the long-press continues to the context menu; a
		// null item is consumed and no menu appears.
		boolean ret = true;
		Object object = parent.getItemAtPosition(position);
		if(object == null){
			ret = true;
		}else{
			ret = false;
			setTag(object);
		}
		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Reads the item stored by onItemLongClick; the header shows its name if it is one of the
		// four known types.
		Object object = getTag();
		if(object instanceof Departmember){
			Departmember dm = (Departmember) object;
			menu.setHeaderTitle(dm.getName());
		}else if(object instanceof Group){
			Group g = (Group) object;
			menu.setHeaderTitle(g.getName());
		}else if(object instanceof Discussion){
			Discussion d = (Discussion) object;
			menu.setHeaderTitle(d.getName());
		}else if(object instanceof User){
			User u = (User) object;
			menu.setHeaderTitle(u.getName());
		}
		// The delete entry is added whatever the stored item's type is.
		menu.add(0, MENU_ID_DELETE, 0, R.string.adb_delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case MENU_ID_DELETE:
			Object object = getTag();
			// Only IDObject items can be deleted; the event carries the id, the class name and the
			// object, and the progress dialog is shown first.
			if(object instanceof IDObject){
				IDObject ido = (IDObject) object;
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks, ido.getId(),object.getClass().getName(),object);
			}else{
				ret = super.onContextItemSelected(item);
			}
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}
}
