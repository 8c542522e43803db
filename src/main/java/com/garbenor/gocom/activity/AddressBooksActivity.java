/*
 * Shows the address book list inside the activity group exposed as AddressBooksNewActivity.group,
 * and turns taps into chats, detail pages or a swap of the embedded page. A long press stores the
 * row item with setTag. The context menu then reads it back for its header, and the Delete entry
 * sends its id to the event manager behind a progress overlay. Address-book change events set off
 * a refetch, and the fetch's end closes the progress dialog. Dialogs and the overlay window are
 * built on the group's context and window manager instead of this activity's own.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.IDObject;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

public class AddressBooksActivity extends AddressBooksBaseActivity implements AdapterView.OnItemLongClickListener{
	
	private final static int MENU_ID_DELETE = 1;
	static AddressBooksActivity sInstance; 
	
	/**
	 * Stays 0 until the title button is first clicked, then keeps the generated code;
	 * onActivityResult clears the search text only for results with this code.
	 */
	private int mRequestCodeAddAddressBook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the most recently created instance. onDestroy clears it if it still holds this one.
		sInstance = this;		
		addImageButtonInTitleRight(R.drawable.search_icon_title);
		// On a long press the list calls onItemLongClick first and shows the context menu only if
		// it returns false, so the item is tagged before onCreateContextMenu reads it.
		registerForContextMenu(mListView);
		mListView.setOnItemLongClickListener(this);
		// Subscribes to address-book changes so onEventRunEnd below receives them.
		addAndManageEventListener(EventCode.GC_AddressBooksChanged);
	}
	
	@Override
	protected void onDestroy() {
		if(sInstance == this){
			sInstance = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.addressbooks;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		// A change pushes a fresh fetch, and the fetch's end closes the progress dialog; a group
		// rename does both at once.
		if(eventCode == EventCode.GC_AddressBooksChanged){
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}else if(eventCode == EventCode.GC_GetAddressBooks){
			dismissProgressDialog();
		}else if(eventCode == EventCode.IM_ChangeGroupName){
			dismissProgressDialog();
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}		
	}
	
	@Override
	protected View addImageButtonInTitleRight(int resId){
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundResource(resId);
		// The two trailing values are 14 and 2 dp converted to pixels for the current screen
		// density.
		addViewInTitleRight(ib, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				SystemUtils.dipToPixel(this, 14),
				SystemUtils.dipToPixel(this, 2));
		return ib;
	}
	
	@Override
	public void onBackPressed() {		
		// Needs MainActivity.sInstance to be non-null; back sets finishSource to 0, while the
		// logout dialog below sets it to 1.
		MainActivity.sInstance.finishSource = 0;
		super.onBackPressed();
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		if(mRequestCodeAddAddressBook == 0){
			mRequestCodeAddAddressBook = generateRequestCode();
		}
		// Opens search with an empty query and a null third argument.
		SearchActivity.launch(this, "",null);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == mRequestCodeAddAddressBook){
			mEditText.setText(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Users open a single chat, groups and discussions open a group chat by id and name, and
		// department members open their details; a null item skips all of these.
		Object item = parent.getItemAtPosition(position);
		if(item != null){
			if(item instanceof User){
				User user = (User)item;
				SingleChatActivity.launch(this, user.getId(), user.getName());
			}else if(item instanceof Group){
				Group group = (Group)item;
				GroupChatActivity.launch(this, group.getId(), group.getName());
			}else if(item instanceof Discussion){
				Discussion d = (Discussion)item;
				GroupChatActivity.launch(this, d.getId(), d.getName());
			}else if(item instanceof Departmember){
				Departmember dm = (Departmember)item;
				launchDepartmemberDetails(dm);
			}
		}
		
		// Runs for every tap whatever the item, by comparing the row's tvName text with the
		// localized label. On a match the container is emptied, this page's embedded record is
		// destroyed and the target is started under a fixed id, with its decor view added to the
		// container. Any exception is printed and swallowed; if it comes after removeAllViews, the
		// container stays empty.
		if(getString(R.string.addressbooks_online).equals(((TextView)view.findViewById(R.id.tvName)).getText()))
		{
			Intent intent = new Intent(this, OrgActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LocalActivityManager lam = AddressBooksNewActivity.group.getLocalActivityManager();
			try {
				AddressBooksNewActivity.container.removeAllViews();
				AddressBooksNewActivity.group.getLocalActivityManager().destroyActivity("AddressBooksActivity",true);
				Window w = lam.startActivity("OrgActivity", intent);
				// Only the org page gets the toast window animation.
				w.setWindowAnimations(android.R.style.Animation_Toast);
				View viewNew = w.getDecorView();
				AddressBooksNewActivity.container.addView(viewNew);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else if(getString(R.string.group).equals(((TextView)view.findViewById(R.id.tvName)).getText()))
		{
			Intent intent = new Intent(this, GroupListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LocalActivityManager lam = AddressBooksNewActivity.group.getLocalActivityManager();
			try {
				AddressBooksNewActivity.container.removeAllViews();
				AddressBooksNewActivity.group.getLocalActivityManager().destroyActivity("AddressBooksActivity",true);
				Window w = lam.startActivity("GroupListActivity", intent);
				View viewNew = w.getDecorView();
				AddressBooksNewActivity.container.addView(viewNew);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
	}
	
	@Override
	protected void dismissXProgressDialog() {
		// The flag makes repeated calls no-ops; the view is removed through the same group window
		// manager that added it.
		if(mIsXProgressDialogShowing){
			WindowManager windowManager = (WindowManager)AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE);
		    windowManager.removeView(mViewXProgressDialog);
		    mViewXProgressDialog = null;
		    mIsXProgressDialogShowing = false;
		}
	}
	
	@Override
	protected void showXProgressDialog() {
		if(!mIsXProgressDialogShowing){
            // Builds a 60 dp square overlay with a semi-transparent black background and a centred
            // 50 dp indeterminate spinner.
            FrameLayout layout = new FrameLayout(AddressBooksNewActivity.group);
            layout.setBackgroundColor(0x90000000);
            
            ProgressBar pb = new ProgressBar(AddressBooksNewActivity.group);
            pb.setIndeterminate(true);
            int pbSize = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 50);
            FrameLayout.LayoutParams lpPb = new FrameLayout.LayoutParams(pbSize, pbSize);
            lpPb.gravity = Gravity.CENTER;
            layout.addView(pb,lpPb);
            
            int size = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 60);
            WindowManager windowManager = (WindowManager)AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            		size,size, WindowManager.LayoutParams.TYPE_APPLICATION, 
            		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            		PixelFormat.RGBA_8888);
            lp.gravity = Gravity.CENTER;
            try {
            	windowManager.addView(layout, lp);
			} catch (Exception e) {
				e.printStackTrace();
				// If addView throws, the method returns with the flag still false, so a later call
				// tries again.
				return;
			}		            
            // The showing flag is set only when addView above succeeded.
            mViewXProgressDialog = layout; 
            mIsXProgressDialogShowing = true;
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;

    	// Not cancelable, so OK is the only way out. It logs out, sets finishSource to 1 and opens
    	// login on the group's context.
    	if(id == mDialogIdConflict)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
	    	builder.setMessage(R.string.dialogmessage_logout)
	    	       .setCancelable(false)
	    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    		{
	    	           @Override
	    	           public void onClick(final DialogInterface dialog, final int id) {
	    	        	   GCApplication.loginOut();
	    	        	   
	    	        	   MainActivity.sInstance.finishSource = 1;
	    	        	   LoginActivity.launch(AddressBooksNewActivity.group);
	    	           }
	    	       });
	    	dialog = builder.create();
    	}
    	else if(id == mDialogIdPwdError)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(AddressBooksNewActivity.group);
	    	builder.setMessage(R.string.login_pwd_error)
	    	       .setCancelable(false)
	    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	       {
	    	           @Override
	    			   public void onClick(final DialogInterface dialog, final int id) 
	    	           {
	    	        	   LoginActivity.launch(AddressBooksNewActivity.group);
	    	           }
	    	       });
	    	dialog = builder.create();
		}
		else
		{
    		// Any other id falls through to the base class.
    		dialog = super.onCreateDialog(id);	
		}

    	return dialog;
    }
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// A null item returns true, which consumes the press so no menu appears; for a real item
		// it returns false so the context menu follows.
		boolean bReturn = true;
		if(item != null){
			// Keeps the item for onCreateContextMenu and for the Delete handler.
			setTag(item);
			bReturn = false;
		}
		return bReturn;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Object item = getTag();
		// Sets the header to the item's name per type; an unknown tag gets no header, but Delete
		// is still added.
		if(item instanceof Departmember){
			Departmember dm = (Departmember)item;
			menu.setHeaderTitle(dm.getName());
		}else if(item instanceof Group){
			Group g = (Group)item;
			menu.setHeaderTitle(g.getName());
		}else if(item instanceof Discussion){
			Discussion d = (Discussion)item;
			menu.setHeaderTitle(d.getName());
		}else if(item instanceof User){
			User u = (User)item;
			menu.setHeaderTitle(u.getName());
		}
		
		menu.add(0,MENU_ID_DELETE,0,R.string.adb_delete);		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bReturn = false;
		int id = item.getItemId();
		if(id == MENU_ID_DELETE){
			Object tag = getTag();
			// Deletes only when the tag is an IDObject. The event carries the id plus the item's
			// class name, and the overlay is shown before it is pushed.
			if(tag instanceof IDObject){
				IDObject ido = (IDObject)tag;
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks,ido.getId(),tag.getClass().getName());
				bReturn = true;
			}
		}
		
		// Items this class did not handle go to the base implementation.
		if(!bReturn){
			bReturn = super.onContextItemSelected(item);
		}
		return bReturn;
	}
}
