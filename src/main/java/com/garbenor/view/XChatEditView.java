/*
 * Builds a chat input bar that switches between a text box and a press-to-talk button, with
 * pull-up panels for emoticons and for plugin tiles. Emotions are read through an event and split
 * into three page ranges of one emoticon ViewPager: built-in images, a custom set, then a run of
 * pages per group package. Parallel lists hold each package's page count and start page, and a tab
 * strip (add, built-in, custom, then one per package) and a dot indicator are kept in step with
 * the pager by the tab clicks and onPageSelected. Text, recordings, emoticon messages and plugin
 * taps leave through OnEditListener or as pushed events. The emotion lists are static and shared,
 * and the most recently constructed view becomes the singleton.
 */
package com.garbenor.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.base.baseviews.CustomViewPager;
import com.garbenor.base.baseviews.GoComHorizontalScrollView;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.EditExpressionActivity;
import com.garbenor.gocom.activity.ExpressionEntryActivity;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.PhotoViewLeftProvider;
import com.garbenor.utils.EmotionUtil;
import com.garbenor.utils.RecordViewHelper;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements its own click, record, page-change, grid item, touch and text-watcher callbacks, so
 * one instance is the listener for its buttons, edit box, emoticon grids and pager; onClick
 * therefore dispatches on view id and, last, on a plugin tag.
 */
public class XChatEditView extends BaseEditView implements View.OnClickListener,
		View.OnFocusChangeListener,RecordViewHelper.OnRecordListener,
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,View.OnTouchListener,TextWatcher{

	/**
	 * Holds view ids registered through addSendPlugin, keyed and valued by the same id.
	 */
	private SparseIntArray mMapSendPluginViewIds = new SparseIntArray();
	
	private Button mBtnPressTalk;

	private View mViewInput;

	private View mViewExpressionSet;

	private View mViewMoreSet;

	private View mViewSwitch;
	
	/**
	 * Set when the preview popup opens and cleared when onTouch dismisses it on ACTION_UP.
	 */
	private boolean mPopupWinOpen;
	/**
	 * Hit-test state for the dot indicator, filled by its onChangePagerCount callback and read in
	 * onTouch: first pager index of the current section, dot spacing in pixels, and dot count.
	 */
	private int mStartPagerPosition;
	private int spaceLenght;
	private int pagerCount;
	private PopupWindow popupWindow;
	
	private CustomViewPager mViewPagerExpression;

	private PageIndicator mPageIndicatorExpression;

	private ViewPager mViewPagerMoreSet;
	private RecordViewHelper mRecordViewHelper;
	/**
	 * Message 1 returns the bar to text-input mode; switchOffTalking queues it, so the switch runs
	 * on a later pass of the handler's looper.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mViewSwitch.setBackgroundResource(R.drawable.msg_bar_voice);
				mViewInput.setVisibility(View.VISIBLE);
				showInputMethod();
				mBtnPressTalk.setVisibility(View.GONE);
				break;

			}

			// Returning false lets Handler fall through to its own handleMessage, which does
			// nothing by default.
			return false;
		}
	});
	/**
	 * Precondition: set through setPluginList before clearInstalledAppList, removeButtonOfAddApp,
	 * changePlugins or initMoreSetView run, as each reads it directly.
	 */
	private List<GroupApp> itemList =null;
	private List<View> pluginViewList =null;
	/**
	 * Adapter of the most recently built or rebound plugin page, reassigned on every
	 * MoreSetPagerAdapter.getView call.
	 */
	PluginItemAdapter adapterPluginItem;
	/**
	 * Built-in emoticons per page; 26 ids fill three rows of the 9-column grid.
	 */
	private static final int EXPRESSION_ONEPAGE_COUNT = 26;
	/**
	 * Plugin tiles per page, two rows of the 4-column grid.
	 */
	private static final int MORE_SET_ONEPAGE_COUNT = 8;
	protected ExpressionPagerAdapter pagerAdapter;
	/**
	 * Page counts of the built-in and custom ranges; the custom range follows the built-in one in
	 * the pager.
	 */
	protected int nPageCountDefault;
	protected int nPageCountCustom;
	private Context mContext;
	private PageIndicator mPageIndicatorMoreSet;

	private boolean stateFocused;
	private OnEditListener mOnEditListner;
	private OnEditFocusListener mOnEditFocusListner;

	protected View v;
	private Button sendButton;
	/**
	 * Parallel to mPackageEmoitonData: page count of each package and the pager index of its first
	 * page, both rebuilt by getPackagePages.
	 */
	private ArrayList<Integer> mFacePacageCountList;
	private ArrayList<Integer> mFacePacageStartPosition;

	/**
	 * nPackagePages is the total of all package pages; mBaseCountPages is built-in plus custom
	 * pages, the pager index where package pages begin.
	 */
	private int nPackagePages;
	private int mBaseCountPages;
	/**
	 * Tab strip icon sources and background views, indexed 0 add, 1 built-in, 2 custom, then 3
	 * plus the package index.
	 */
	private ArrayList<String> faceTypeIcons;
	private ArrayList<View> faceTypeBGArrary;
	private TextView mfaceSend;
	/**
	 * Custom and package emoticons per page, in a grid of CUSTOM_COUNT / 2 columns; the item
	 * callbacks use that column count to tell these grids from the 9-column built-in grid.
	 */
	private static final int CUSTOM_COUNT = 10;
	private GoComHorizontalScrollView mfaceLinear;
	/**
	 * Every constructor assigns it, so it holds the most recently constructed view, not
	 * necessarily the one getInstance created.
	 */
	private static XChatEditView sInstance;
	private View mPageIndicatorLine;
	
	public void setView(){
		v = LayoutInflater.from(getContext()).inflate(R.layout.chatedit, null);
	}

	/**
	 * Constructs a view only when none has been constructed yet; after that the Context argument
	 * is ignored.
	 */
	public static XChatEditView getInstance(Context ac){
		if(sInstance == null){
			sInstance = new XChatEditView(ac);
		}
		return sInstance;
	}
	public XChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		sInstance = this;
		
	}

	public XChatEditView(Context context) {
		super(context);
		mContext = context;
		init();
		sInstance = this;
	}

	/**
	 * Order matters: the layout must be inflated before any lookup, addFakeData must load the
	 * emotion lists before initExpressionView counts pages from them, and initExpressionType
	 * builds tabs whose click listeners index the package lists that initExpressionView filled.
	 */
	private void init() {
		setView();
		mBtnPressTalk = (Button) v.findViewById(R.id.btnPressTalk);
		mEditText = (EditText) v.findViewById(R.id.etTalk);
		mEditText.addTextChangedListener(this);
		mViewInput = v.findViewById(R.id.viewInput);
		mViewExpressionSet = v.findViewById(R.id.viewExpressionSet);
		mViewPagerExpression = (CustomViewPager) v
				.findViewById(R.id.vpExpression);
		mPageIndicatorExpression = (PageIndicator) v
				.findViewById(R.id.pageIndicator);
		mPageIndicatorLine = v.findViewById(R.id.pageIndicatorLine);
		
		// The indicator reports its line width and dot layout back here; the dot values drive the
		// tap hit test in onTouch.
		mPageIndicatorExpression.onChangeLineLengthListener(new PageIndicator.LineLengthChange() {
			
			@Override
			public void onChangeLineLength(int lineLength) {
				RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams)mPageIndicatorLine.getLayoutParams();
				// The length arrives in dp and is converted to pixels; height is fixed at one
				// pixel.
				pp.width = CommonUtils.dip2px(mContext, lineLength);
				pp.height = 1;
				mPageIndicatorLine.setLayoutParams(pp);
			}

			@Override
			public void onChangePagerCount(int pagerCount, int spaceLength,int startPagerPosition) {
				XChatEditView.this.pagerCount = pagerCount;
				XChatEditView.this.spaceLenght = spaceLength;
				// A start of -1 leaves the stored start page as it was.
				if(startPagerPosition != -1){
					mStartPagerPosition = startPagerPosition;
				}
				
			}
		});
		mfaceLinear = (GoComHorizontalScrollView)v.findViewById(R.id.facelinear);
		mViewMoreSet = v.findViewById(R.id.viewMoreSet);
		mViewSwitch = v.findViewById(R.id.btnSwitch);
		mViewSwitch.setOnClickListener(this);
		v.findViewById(R.id.btnAdd).setOnClickListener(this);
		v.findViewById(R.id.btnExpression).setOnClickListener(this);
		sendButton = (Button) v.findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		final ImageButton ii = (ImageButton)v.findViewById(R.id.btnExpression);
		ViewTreeObserver vto = ii.getViewTreeObserver();
		// Runs on every layout pass: while the emoticon panel is open the keyboard is hidden
		// again, and the edit box's right padding is reset to the expression button's measured
		// width plus 10dp so the text area leaves room for that button.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int widthExpression = ii.getMeasuredWidth();
				if(isPullUpViewVisible(mViewExpressionSet)){
					hideInputMethod();
				}
			     mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), SystemUtils.dipToPixel(GCApplication.getApp().getApplicationContext(), 10) + widthExpression, mEditText.getPaddingBottom());
			     
			}
		});
		mBtnPressTalk.setOnClickListener(this);
		mEditText.setOnFocusChangeListener(this);
		mEditText.setOnClickListener(this);
		
		//传false为不可编辑
		mEditText.setFocusableInTouchMode(false);
		SystemUtils.addEditTextLengthFilter(mEditText, 1500);
		mInputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mViewPagerMoreSet = (ViewPager) v.findViewById(R.id.vpMoreSet);
		mPageIndicatorMoreSet = (PageIndicator) v
				.findViewById(R.id.msPageIndicator);
		addFakeData();
		initRecordPrompt();
		addView(v);
		initExpressionView();
		initExpressionType();
		// With the emoticon panel open a long press is consumed and only hides the keyboard;
		// otherwise the box becomes touch-focusable and false is returned so the platform's own
		// long-press handling, such as text selection, still runs.
		mEditText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				boolean retVal = true;
				if(isPullUpViewVisible(mViewExpressionSet)){
					hideInputMethod();
				}else{
					mEditText.setFocusableInTouchMode(true);
					retVal = false;
				}
				return retVal;
			}
		});
		setCoverAction();
	}
	
	/**
	 * Empty hook called at the end of init; a subclass can override it.
	 */
	public void setCoverAction(){
	}
	
	
	/**
	 * Shared by all instances and rebuilt by addFakeData and setUpCustomData; the static
	 * ExpressionImageAdapter reads them directly.
	 */
	public static ArrayList<Emotion> faceCustom = new ArrayList<Emotion>();
	public static ArrayList<Emotion> facePackage = new ArrayList<Emotion>();
	/**
	 * One list of member emotions per entry of facePackage, at the same index.
	 */
	public static ArrayList<ArrayList> mPackageEmoitonData = new ArrayList<ArrayList>();
	private List<Emotion> emotionList;
	
	/**
	 * Reads every emotion through the READ_DB_EMOTION event, then splits them: entries of emotion
	 * type group with a non-empty type are package headers, and each header gets the emotions
	 * whose package id equals its id and whose type is empty. Example: header P plus members m1
	 * and m2 with package id P give facePackage [P] and mPackageEmoitonData [[m1, m2]].
	 */
	private void addFakeData() {
		facePackage.clear();
		Event event = AndroidEventManager.getInstance().runEvent(EventCode.READ_DB_EMOTION);
		// emotionList is kept for setUpCustomData, which draws the custom set from the same read.
		emotionList = (List<Emotion>) event.getReturnParamAtIndex(0);
		if(emotionList != null && emotionList.size() > 0){
			for(Emotion em : emotionList){
				if("group".equals(em.getEmotionType())
						&& !TextUtils.isEmpty(em.getType())){
					facePackage.add(em);
				}
			}
		}
		mPackageEmoitonData.clear();
		// This loop only runs when facePackage is non-empty, which requires emotionList to be
		// non-null, so the inner loop can iterate it unchecked.
		for(Emotion pacakgeEmotion : facePackage){
			ArrayList<Emotion> arrayList = new ArrayList<Emotion>();
			for(Emotion em : emotionList){
				if(pacakgeEmotion.getId().equals(em.getPackageId())
						&& TextUtils.isEmpty(em.getType())){
					arrayList.add(em);
				}
			}
			mPackageEmoitonData.add(arrayList);
		}
	}

	private void initRecordPrompt() {
		mRecordViewHelper = new RecordViewHelper();
		mRecordViewHelper.onCreate(getContext(), mBtnPressTalk, new Handler());
		mRecordViewHelper.setOnRecordListener(this);
	}

	/**
	 * Counts the three page ranges, then opens on the built-in range: the indicator shows only
	 * built-in pages from index 0, and the panel is registered as a pull-up view and hidden.
	 */
	public void initExpressionView() {
		setUpCustomData();
		addPullUpView(mViewExpressionSet);
		mViewPagerExpression.setOnPageChangeListener(this);
		pagerAdapter = new ExpressionPagerAdapter();
		// 表情页数
		int[] nResIds = getExpressionResIds();
		// Ceiling division: 100 resource ids give 100 / 26 = 3 with remainder 22, so 4 pages.
		nPageCountDefault = nResIds.length / EXPRESSION_ONEPAGE_COUNT;
		if (nResIds.length % EXPRESSION_ONEPAGE_COUNT > 0) {
			nPageCountDefault++;
		}
		int countPages = getCountPages();
		// getCountPages returns one less than the custom page count, so one is added back.
		nPageCountCustom = countPages + 1;
		// Must be set before getPackagePages, whose start positions are offsets from it.
		mBaseCountPages = nPageCountDefault + nPageCountCustom;
		nPackagePages = getPackagePages();
		int nPageCountTotal = nPageCountDefault + nPageCountCustom+ nPackagePages;
		pagerAdapter.setPageCount(nPageCountTotal);
		// ARGB colours for the selected and normal dots.
		mPageIndicatorExpression.setSelectColor(0xff999999);
		mPageIndicatorExpression.setNormalColor(0xffeaeaea);
		
		if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.GONE);
		mPageIndicatorExpression.setPageCount(nPageCountDefault, 0);
		setterPageIndicatorVisible(nPageCountDefault);
		mPageIndicatorExpression.setPageCurrent(0);
		mViewPagerExpression.setAdapter(pagerAdapter);
		hidePullUpView(mViewExpressionSet, false);
		
	}
	
	/**
	 * Recounts the custom and package pages from the cached lists, without re-reading the table.
	 * Passing -1 as the start leaves mStartPagerPosition unchanged in the line-length callback.
	 */
	public void refreshEmotionAdapter(){
		setUpCustomData();
		int countPages = getCountPages();
		nPageCountCustom = countPages + 1;
		mBaseCountPages = nPageCountDefault + nPageCountCustom;
		nPackagePages = getPackagePages();
		int nPageCountTotal = nPageCountDefault+nPageCountCustom+ nPackagePages;
		pagerAdapter.setPageCount(nPageCountTotal);
		mPageIndicatorExpression.setPageCount(nPageCountCustom,-1);
		setCustomIndicationLine();
		setterPageIndicatorVisible(nPageCountCustom);
		// The pager rebuilds every page here because ExpressionPagerAdapter reports POSITION_NONE
		// for each one.
		pagerAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Rereads the emotion table, recounts every range and rebuilds the tab strip; chatType 1 lands
	 * on the first custom page (pager index 4) with the custom tab highlighted, any other value
	 * lands on the first built-in page.
	 */
	public void refreshEmotionAdapterWholeBoard(int chatType){
		addFakeData();
		setUpCustomData();
		int countPages = getCountPages();
		nPageCountCustom = countPages + 1;
		mBaseCountPages = nPageCountDefault + nPageCountCustom;
		nPackagePages = getPackagePages();
		int nPageCountTotal = nPageCountDefault + nPageCountCustom+ nPackagePages;
		pagerAdapter.setPageCount(nPageCountTotal);
		if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.GONE);
		if(chatType == 1){
			mPageIndicatorExpression.setPageCount(nPageCountCustom, 4);
			setterPageIndicatorVisible(nPageCountCustom);
			mPageIndicatorExpression.setPageCurrent(0);
			pagerAdapter.notifyDataSetChanged();
			mViewPagerExpression.setCurrentItem(4);
			// Tabs are rebuilt because the package list may have changed; their listeners index
			// the freshly built page lists.
			againExpressionType();
			// Must follow againExpressionType, whose rebuild paints the built-in tab white by
			// default.
			changeBottomBarBGColor(2);
		}else{
			mPageIndicatorExpression.setPageCount(nPageCountDefault, 0);
			setterPageIndicatorVisible(nPageCountDefault);
			mPageIndicatorExpression.setPageCurrent(0);
			pagerAdapter.notifyDataSetChanged();
			mViewPagerExpression.setCurrentItem(0);
			againExpressionType();
		}
	}

	/**
	 * Returns ceil(size / 10) - 1 for a non-empty faceCustom: 10 items give 1.0, an exact
	 * multiple, so 0; 11 give 1.1, so 1; 20 give 1. The caller adds one back, giving 1, 2 and 2
	 * pages. After setUpCustomData faceCustom always holds the add placeholder, so its size is at
	 * least 1.
	 */
	private int getCountPages() {
		int delCount = 0;
		float trueNumber = faceCustom.size()/(CUSTOM_COUNT*1.0f);
		if(trueNumber != 0 && trueNumber == (int)trueNumber){
			delCount = ((int)trueNumber)-1;
		}else{
			delCount = (int)trueNumber;
		}
		return delCount;
	}
	
	/**
	 * Gives each package ceil(size / 10) pages, at least one even when empty, and records where
	 * each starts. Example: mBaseCountPages 6 and packages of 25, 0 and 8 emotions give counts 3,
	 * 1, 1, starts 6, 9, 10 and a total of 5. Both branches store mBaseCountPages plus the running
	 * total.
	 */
	private int getPackagePages() {
		int countAllPackage = 0;
		mFacePacageCountList = new ArrayList<Integer>();
		mFacePacageStartPosition = new ArrayList<Integer>();
		for(int i = 0; i< mPackageEmoitonData.size(); i++){
			ArrayList packageList = mPackageEmoitonData.get(i);
			float trueNumber = packageList.size() /(CUSTOM_COUNT*1.0f);
			int currentCount = (int)Math.ceil(trueNumber);
			currentCount = currentCount == 0 ? 1 : currentCount;
			mFacePacageCountList.add(currentCount);
			if(i == 0){
				mFacePacageStartPosition.add(mBaseCountPages);
			}else{
				mFacePacageStartPosition.add(mBaseCountPages +countAllPackage);
			}
			countAllPackage += currentCount;
		}
		return countAllPackage;
	}
	
	/**
	 * Index 0 is a placeholder, so real custom items start at index 1; the item callbacks treat an
	 * emotion whose id is first as that placeholder. Real entries are emotions whose emotion type
	 * is empty or custom.
	 */
	private void setUpCustomData(){
		faceCustom.clear();
		Emotion addEmotion = new Emotion("first", null);
		faceCustom.add(0,addEmotion);
		if(emotionList != null && emotionList.size() > 0){
			for(Emotion em : emotionList){
				if(TextUtils.isEmpty(em.getEmotionType())
						|| "custom".equals(em.getEmotionType())
						){
					faceCustom.add(em);
				}
			}
		}
	}
	/**
	 * Builds the tab strip: three fixed tabs whose drawable ids are stored as strings and parsed
	 * back, then one tab per package showing its icon URL. Only the built-in tab starts white.
	 * Each tab click sets the indicator to its section's page count and first page, highlights the
	 * tab and moves the pager to the section start; package tab x reads list index x - 3.
	 */
	private void initExpressionType() {
		faceTypeIcons = new ArrayList<String>();
		faceTypeBGArrary = new ArrayList<View>();
		faceTypeIcons.add(String.valueOf(R.drawable.emotion_add));
		faceTypeIcons.add(String.valueOf(R.drawable.facetype_default));
		faceTypeIcons.add(String.valueOf(R.drawable.facetype_custom));
		for(Emotion emot : facePackage){
			faceTypeIcons.add(EmotionUtil.getEmotionUrl(emot.getIcon()));
		}
		for(int x= 0;x < faceTypeIcons.size();x++){
			View inflate = View.inflate(mContext, R.layout.item_facetype, null);
			ImageView imageView = (ImageView)inflate.findViewById(R.id.facetype_icon);
			final RelativeLayout bgLinear = (RelativeLayout)inflate.findViewById(R.id.facetype_bg);
			faceTypeBGArrary.add(bgLinear);
			if(x == 1){
				bgLinear.setBackgroundColor(getResources().getColor(R.color.white));
			}
			if(x == 0 || x == 1 || x==2){
				imageView.setImageResource(Integer.parseInt(faceTypeIcons.get(x)));
			}else{
				ApplicationPresenter.displayEmotionBoardImage(mContext, faceTypeIcons.get(x), imageView);
			}
			mfaceLinear.addItemView(inflate,x);
		}
		faceTypeBGArrary.get(0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			ExpressionEntryActivity.launch((Activity)mContext);
			}
		});
		faceTypeBGArrary.get(1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.GONE);
				mPageIndicatorExpression.setPageCount(nPageCountDefault, 0);
				setterPageIndicatorVisible(nPageCountDefault);
				mPageIndicatorExpression.setPageCurrent(0);
				changeBottomBarBGColor(1);
				mViewPagerExpression.setCurrentItem(0);
			}
		});
		faceTypeBGArrary.get(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPageIndicatorExpression.setPageCount(nPageCountCustom, nPageCountDefault);
				setCustomIndicationLine();
				setterPageIndicatorVisible(nPageCountCustom);
				mPageIndicatorExpression.setPageCurrent(0);
				changeBottomBarBGColor(2);
				mViewPagerExpression.setCurrentItem(nPageCountDefault);
			}
		});
		for(int i = 3;i< faceTypeBGArrary.size();i++){
			final int finalI = i;
				faceTypeBGArrary.get(i).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer faceCount = mFacePacageCountList.get(finalI-3);
						Integer facePosition = mFacePacageStartPosition.get(finalI-3);
						mPageIndicatorExpression.setPageCount(faceCount,facePosition);
						setPackageIndicationLine(finalI-3);
						setterPageIndicatorVisible(faceCount);
						mPageIndicatorExpression.setPageCurrent(0);
						changeBottomBarBGColor(finalI);
						mViewPagerExpression.setCurrentItem(facePosition);
					}
				});
		}
	}
	
	/**
	 * Same build as initExpressionType, but the strip is cleared first so it can run again after
	 * the package list changes without doubling the tabs.
	 */
	private void againExpressionType() {
		faceTypeIcons = new ArrayList<String>();
		faceTypeBGArrary = new ArrayList<View>();
		faceTypeIcons.add(String.valueOf(R.drawable.emotion_add));
		faceTypeIcons.add(String.valueOf(R.drawable.facetype_default));
		faceTypeIcons.add(String.valueOf(R.drawable.facetype_custom));
		for(Emotion emot : facePackage){
			faceTypeIcons.add(EmotionUtil.getEmotionUrl(emot.getIcon()));
		}
		mfaceLinear.getmShowLinear().removeAllViews();
		for(int x= 0;x < faceTypeIcons.size();x++){
			View inflate = View.inflate(mContext, R.layout.item_facetype, null);
			ImageView imageView = (ImageView)inflate.findViewById(R.id.facetype_icon);
			final RelativeLayout bgLinear = (RelativeLayout)inflate.findViewById(R.id.facetype_bg);
			faceTypeBGArrary.add(bgLinear);
			if(x == 1){
				bgLinear.setBackgroundColor(getResources().getColor(R.color.white));
			}
			if(x == 0 || x == 1 || x==2){
				imageView.setImageResource(Integer.parseInt(faceTypeIcons.get(x)));
			}else{
				ApplicationPresenter.displayEmotionBoardImage(mContext, faceTypeIcons.get(x), imageView);
			}
			mfaceLinear.addItemView(inflate,x);
		}
		faceTypeBGArrary.get(0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			ExpressionEntryActivity.launch((Activity)mContext);
			}
		});
		faceTypeBGArrary.get(1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.GONE);
				mPageIndicatorExpression.setPageCount(nPageCountDefault, 0);
				setterPageIndicatorVisible(nPageCountDefault);
				mPageIndicatorExpression.setPageCurrent(0);
				changeBottomBarBGColor(1);
				mViewPagerExpression.setCurrentItem(0);
			}
		});
		faceTypeBGArrary.get(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPageIndicatorExpression.setPageCount(nPageCountCustom, nPageCountDefault);
				setCustomIndicationLine();
				setterPageIndicatorVisible(nPageCountCustom);
				mPageIndicatorExpression.setPageCurrent(0);
				changeBottomBarBGColor(2);
				mViewPagerExpression.setCurrentItem(nPageCountDefault);
			}
		});
		for(int i = 3;i< faceTypeBGArrary.size();i++){
			final int finalI = i;
				faceTypeBGArrary.get(i).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer faceCount = mFacePacageCountList.get(finalI-3);
						Integer facePosition = mFacePacageStartPosition.get(finalI-3);
						mPageIndicatorExpression.setPageCount(faceCount,facePosition);
						setPackageIndicationLine(finalI-3);
						setterPageIndicatorVisible(faceCount);
						mPageIndicatorExpression.setPageCurrent(0);
						changeBottomBarBGColor(finalI);
						mViewPagerExpression.setCurrentItem(facePosition);
					}
				});
		}
	}
	
	/**
	 * Removes every plugin whose location type is 0; matches are collected first and removed
	 * afterwards so the list is not changed while it is indexed. The panel itself is not rebuilt
	 * here.
	 */
	public void clearInstalledAppList(){
		List<GroupApp> indexList = new ArrayList<GroupApp>();
		for(int i = 0 ; i < itemList.size() ; i++){
			if(itemList.get(i).getLocaltionType() == 0 ){
				indexList.add(itemList.get(i));
			}
		}
		for(GroupApp f : indexList){
			itemList.remove(f);
		}
	}

	/**
	 * Replaces the plugin list, builds its pages and starts with the panel hidden.
	 */
	public void setPluginList(List<GroupApp> list) {
		this.itemList = list;
		initMoreSetView();
		hidePullUpView(mViewMoreSet, false);
	}
	/**
	 * Drops the first ADD tile; the break ends the for-each right after the removal, so the
	 * iterator never steps over the changed list. The panel is rebuilt and hidden again unless it
	 * is currently meant to be shown.
	 */
	public void removeButtonOfAddApp() {
		removePullUpView(mViewMoreSet);
		for(GroupApp item : itemList){
			if(item.getLocaltionType() == GroupApp.ADD){
				itemList.remove(item);
				break;
			}
		}
		initMoreSetView();
		if(!isShowMoreSet){
			hidePullUpView(mViewMoreSet, false);
		}
	}

	/**
	 * Removes duplicate ids from the incoming list, keeping the first of each: ids a, b, a, c
	 * become a, b, c. When itemList holds an ADD tile, its last element is dropped, the new
	 * plugins are appended, and an ADD tile is added at the end unless the new list starts with
	 * one. A null or empty list only rebuilds the panel.
	 */
	public void changePlugins(List<GroupApp> list) {
		List<GroupApp> newList = new ArrayList<GroupApp>();
		ArrayList<String> checkRepeat = new ArrayList<String>();
		if(list != null && list.size()>0){
			for(int i = 0 ; i <list.size() ; i++){
				if(!checkRepeat.contains(list.get(i).getId())){
					checkRepeat.add(list.get(i).getId());
					newList.add(list.get(i));
				}
			}
			list = newList;
		}
		removePullUpView(mViewMoreSet);
		if(list!=null&&list.size() >0){
			boolean isCreater = false;
			for(GroupApp item : itemList){
				if(item.getLocaltionType()==GroupApp.ADD){
					isCreater = true;
					break;
				}
			}
			if (isCreater) {
				itemList.remove(itemList.size()-1);
				itemList.addAll(list);
				if(list.get(0).getLocaltionType()!=GroupApp.ADD){
					itemList.add(new GroupApp(GroupApp.ADD,"添加应用","addapp"));
				}
			} else {
				itemList.addAll(list);
			}
		}
		initMoreSetView();
		if(!isShowMoreSet){
			hidePullUpView(mViewMoreSet, false);
		}
	}

	/**
	 * Sizes the panel by tile count: more than 8 tiles give 210dp, 5 to 8 give 195dp, 4 or fewer
	 * give 100dp. Pages are ceil(count / 8), so 10 tiles make 2 pages, and the dots show only when
	 * there is more than one page.
	 */
	public void initMoreSetView() {
		LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) mViewMoreSet
				.getLayoutParams();
		if (itemList.size() > MORE_SET_ONEPAGE_COUNT / 2) {
			int nSize;
			if (itemList.size() > MORE_SET_ONEPAGE_COUNT) {
				nSize = SystemUtils.dipToPixel(getContext(), 210);
			} else {
				nSize = SystemUtils.dipToPixel(getContext(), 195);
			}
			frameParams.height = nSize;
		} else {
			int nSize = SystemUtils.dipToPixel(getContext(), 80 * 1 + 20);
			frameParams.height = nSize;
		}
		mViewMoreSet.setLayoutParams(frameParams);

		addPullUpView(mViewMoreSet);
		// A new adapter on each call, so setAdapter below drops the pages built for the old list.
		MoreSetPagerAdapter pagerAdapter = new MoreSetPagerAdapter();
		int nPageCount = itemList.size() / MORE_SET_ONEPAGE_COUNT;
		if (itemList.size() % MORE_SET_ONEPAGE_COUNT > 0) {
			nPageCount++;
		}
		mViewPagerMoreSet.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				mPageIndicatorMoreSet.setPageCurrent(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		pagerAdapter.setPageCount(nPageCount);
		mPageIndicatorMoreSet.setSelectColor(0xff6f8536);
		mPageIndicatorMoreSet.setNormalColor(0xffafafaf);
		mPageIndicatorMoreSet.setPageCount(nPageCount, -1);
		mPageIndicatorMoreSet.setPageCurrent(0);
		if(nPageCount>1){
			mPageIndicatorMoreSet.setVisibility(View.VISIBLE);
		}else{
			mPageIndicatorMoreSet.setVisibility(View.GONE);
		}
		mViewPagerMoreSet.setAdapter(pagerAdapter);

		mViewMoreSet.invalidate();
	}

	/**
	 * Each page is a 4-column grid; a recycled grid keeps its item adapter in its tag so it can be
	 * refilled without building a new grid.
	 */
	private class MoreSetPagerAdapter extends CommonPagerAdapter {

		@Override
		protected View getView(View v, int nPos) {
			if (v == null) {
				Context context = getContext();

				GridView gridView = new GridView(context);
				gridView.setColumnWidth(SystemUtils
						.dipToPixel(context, 80));
				gridView.setNumColumns(4);
				gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 10));
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setStretchMode(GridView.STRETCH_SPACING);
				int nPaddingHorizontal = SystemUtils.dipToPixel(
						context, 10);
				gridView.setPadding(nPaddingHorizontal, nPaddingHorizontal,
						nPaddingHorizontal, 0);
				adapterPluginItem = new PluginItemAdapter(context);
				gridView.setAdapter(adapterPluginItem);
				gridView.setTag(adapterPluginItem);

				v = gridView;
			} else {
				adapterPluginItem = (PluginItemAdapter) v.getTag();
			}
			// Slice for this page: page 1 of 10 tiles covers indices 8 and 9.
			int nStart = nPos * MORE_SET_ONEPAGE_COUNT;
			int nEnd = nStart + MORE_SET_ONEPAGE_COUNT;
			if (nEnd > itemList.size()) {
				nEnd = itemList.size();
			}
			adapterPluginItem.clear();

			for (int nIndex = nStart; nIndex < nEnd; nIndex++) {
				adapterPluginItem.addItem(itemList.get(nIndex));
			}
			return v;
		}
	}
	/**
	 * Built-in emoticon drawable ids; ExpressionImageAdapter draws an id of 0 as the delete icon.
	 */
	protected int[] getExpressionResIds() {
		return ExpressionCoding.getExpressionResIds();
	}

	public void addSendPlugin(int nResId) {
		mMapSendPluginViewIds.put(nResId, nResId);
		findViewById(nResId).setOnClickListener(this);
	}

	/**
	 * Posts message 1 only while the text input is hidden, that is, while press-to-talk is
	 * showing.
	 */
	public void switchOffTalking() {
		if (mViewInput.getVisibility() != View.VISIBLE) {
			mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Dispatches by view id; views with no matching id reach the last branch, which handles plugin
	 * tiles tagged by PluginItemAdapter.
	 */
	public void onClick(final View v) {
		int nId = v.getId();
		// Toggles between text input and press-to-talk; entering talk mode closes both panels and
		// the keyboard, and the switch icon shows the mode to return to.
		if(nId == R.id.btnSwitch){
			isShowMoreSet = false;
			if (mViewInput.getVisibility() == View.VISIBLE) {
				v.setBackgroundResource(R.drawable.selector_edit);
				mViewInput.setVisibility(View.GONE);
				mBtnPressTalk.setVisibility(View.VISIBLE);
				hidePullUpView(mViewExpressionSet, true);
				hidePullUpView(mViewMoreSet, true);
				hideInputMethod();
            } else {
				v.setBackgroundResource(R.drawable.msg_bar_voice);
				mViewInput.setVisibility(View.VISIBLE);
            	showInputMethod();
            	mBtnPressTalk.setVisibility(View.GONE);
			}
		}else if(nId == R.id.btnExpression){
			isShowMoreSet = false;
			if(isPullUpViewVisible(mViewExpressionSet)){
				hidePullUpView(mViewExpressionSet, true);
			}else{
				// Opening the panel also forces text mode and focuses the box, so picked emoticons
				// are inserted at its cursor.
				showPullUpview(mViewExpressionSet);
				mViewSwitch.setBackgroundResource(R.drawable.msg_bar_voice);
				mViewInput.setVisibility(View.VISIBLE);
				mBtnPressTalk.setVisibility(View.GONE);
				mEditText.setFocusableInTouchMode(true);
				mEditText.requestFocus();
			}
		}
		else if(nId == R.id.etTalk){
			PhotoViewLeftProvider.mNoRefresh = true;
			isShowMoreSet = false;
			showInputMethod();
			// The focus listener receives the cursor offset at the moment of the tap.
			if(mOnEditFocusListner != null){
				mOnEditFocusListner.onFocusCheck(mEditText.getSelectionStart());
			}
		}
		else if(nId == R.id.btnSend){
			// Newlines are stripped only to test for content, so a message of blank lines is
			// ignored; the sent text keeps inner newlines and is only trimmed. onSendCheck gates
			// sending, and the text is sent and the box cleared only when
			// StringUitls.isContainKeys finds none of the application's keys in it; otherwise the
			// text stays in the box.
			String strMessage = mEditText.getText().toString();
			String temp = strMessage.replaceAll("\n", "");
			if(!TextUtils.isEmpty(temp)){
				strMessage = strMessage.trim();
				if(!TextUtils.isEmpty(strMessage) && mOnEditListner != null){
					if(mOnEditListner.onSendCheck()){
						if(!StringUitls.isContainKeys(strMessage, GCApplication.getInstance().getKeys())){
							mOnEditListner.onSendText(strMessage, null);
							mEditText.getEditableText().clear();
						}
					}
				}
			}
		}
		else if(nId == R.id.btnAdd){
			// Toggles the plugin panel and records the result in the inherited isShowMoreSet and
			// isHide flags; either way the bar returns to text mode.
			PhotoViewLeftProvider.mNoRefresh = true;
			isShowMoreSet = true;
			if(isPullUpViewVisible(mViewMoreSet)){
				hidePullUpView(mViewMoreSet, true);
				isShowMoreSet = false;
				isHide = true;
			}else{
				isHide = false;
				showPullUpview(mViewMoreSet);
				isShowMoreSet = true;
			}
			mViewSwitch.setBackgroundResource(R.drawable.msg_bar_voice);
			mViewInput.setVisibility(View.VISIBLE);
			mBtnPressTalk.setVisibility(View.GONE);
		}
		else if(v.getTag(R.string.xeditsView) != null){
			mOnEditListner.onSendPlugin(v.getTag(R.string.xeditsView));
		}
	}


	/**
	 * Returns the text with leading and trailing whitespace removed.
	 */
	public String getEditText(){
		return mEditText.getText().toString().trim();
	}
	
	public void setEditText(Context context,String str){
		
		mEditText.setText(ExpressionCoding.spanMessage(context, str, 0.7f, 0, false, false));
	}
	
	public void clearEditeText(){
		mEditText.setText("");
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
	}
	/**
	 * Builds a fresh page on every call, ignoring the recycled view, in one of three layouts
	 * chosen by pager index: built-in below nPageCountDefault, custom below mBaseCountPages,
	 * package for the rest.
	 */
	public class ExpressionPagerAdapter extends CommonPagerAdapter {

		@Override
		protected View getView(View v, int nPos) {
			Context context = getContext();
			RelativeLayout viewRoot = (RelativeLayout)View.inflate(context, R.layout.viewpager_face, null);
			RelativeLayout faceRoot = (RelativeLayout)viewRoot.findViewById(R.id.face_gridview_root);
			ImageView faceDel = (ImageView)viewRoot.findViewById(R.id.face_del);
			// Every page gets the delete handler, but only built-in pages show the button.
			onClickDel(faceDel);
			if (nPos < nPageCountDefault) {
				faceDel.setVisibility(View.VISIBLE);
				GridView gridView = new GridView(context);
				gridView.setColumnWidth(SystemUtils.dipToPixel(context, 29));
				gridView.setNumColumns(9);
				gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 10));
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setStretchMode(GridView.STRETCH_SPACING);
				int nPaddingHorizontal = SystemUtils.dipToPixel(context, 10);
				gridView.setPadding(nPaddingHorizontal, nPaddingHorizontal,
						nPaddingHorizontal, 0);
				ExpressionImageAdapter adapter = new ExpressionImageAdapter(
						context,0);
				gridView.setAdapter(adapter);
				gridView.setOnTouchListener(XChatEditView.this);
				gridView.setOnItemClickListener(XChatEditView.this);
				gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				faceRoot.addView(gridView);
				int[] nResIds = getExpressionResIds();
				// Page 1 of the built-in set covers ids 26 to 51; the last page stops at the array
				// length.
				int nStart = nPos * EXPRESSION_ONEPAGE_COUNT;
				int nEnd = nStart + EXPRESSION_ONEPAGE_COUNT;
				if (nEnd > nResIds.length) {
					nEnd = nResIds.length;
				}
				adapter.clear();
				for (int nIndex = nStart; nIndex < nEnd; nIndex++) {
					adapter.addItem(nResIds[nIndex]);
				}

			} else if(nPos < mBaseCountPages) {
				//自定义表情
				faceDel.setVisibility(View.GONE);
				GridView gridView = new GridView(context);
				gridView.setColumnWidth(SystemUtils.dipToPixel(context, 55));
				gridView.setNumColumns(CUSTOM_COUNT / 2);
				gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 10));
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setStretchMode(GridView.STRETCH_SPACING);
				int nPaddingHorizontal = SystemUtils.dipToPixel(context, 10);
				int nPaddingHorizontalTop = SystemUtils.dipToPixel(context, 4);
				gridView.setPadding(nPaddingHorizontal, nPaddingHorizontalTop,
						nPaddingHorizontal, 0);
				ExpressionImageAdapter adapter = new ExpressionImageAdapter(
						context,1);
				gridView.setAdapter(adapter);
				gridView.setOnTouchListener(XChatEditView.this);
				gridView.setOnItemLongClickListener(XChatEditView.this);
				gridView.setOnItemClickListener(XChatEditView.this);
				gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				faceRoot.addView(gridView);
				int customCount = faceCustom.size();
				
				// Custom pages are counted from pager index 4: index 5 covers faceCustom indices
				// 10 to 19, clipped to its size. Items are indices into faceCustom, not drawable
				// ids.
				int nStart = (nPos - 4) * CUSTOM_COUNT;
				int nEnd = nStart + CUSTOM_COUNT;
				if (nEnd > customCount) {
					nEnd = customCount;
				}
				adapter.clear();
				for (int nIndex = nStart; nIndex < nEnd; nIndex++) {
					adapter.addItem(nIndex);
				}
				
			}else{
				//表情包区域
				faceDel.setVisibility(View.GONE);
				GridView gridView = new GridView(context);
				gridView.setColumnWidth(SystemUtils.dipToPixel(context, 55));
				gridView.setNumColumns(CUSTOM_COUNT / 2);
				gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 0));
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setStretchMode(GridView.STRETCH_SPACING);
				int nPaddingHorizontal = SystemUtils.dipToPixel(context, 10);
				int nPaddingHorizontalTop = SystemUtils.dipToPixel(context, 4);
				gridView.setPadding(nPaddingHorizontal, 0,
						nPaddingHorizontal, 0);
				// Finds the package whose start page is at or below nPos, with the next package's
				// start as upper bound and 99999 for the last. The bound is inclusive, but later
				// packages overwrite earlier matches, so with starts 6 and 9 page 9 resolves to
				// the second package.
				int countOfPackage = 0;
				int positionPackage = 0;
				int nowPositionPager = mBaseCountPages;
				for(int i = 0 ; i< mFacePacageStartPosition.size();i++){
					Integer positionPager = mFacePacageStartPosition.get(i);
					Integer positionPagerUP = 0;
					if(i < mFacePacageStartPosition.size() - 1){
						positionPagerUP = mFacePacageStartPosition.get(i+1);
					}else{
						positionPagerUP = 99999;
					}
					if(nPos >= positionPager && nPos <= positionPagerUP){
						countOfPackage = mPackageEmoitonData.get(i).size();
						positionPackage = i;
						nowPositionPager = positionPager;
					}
				}
				
				// Adapter type 2 plus the package index tells ExpressionImageAdapter which package
				// list to read.
				ExpressionImageAdapter adapter = new ExpressionImageAdapter(
						context,2+positionPackage
						);
				gridView.setAdapter(adapter);
				gridView.setOnTouchListener(XChatEditView.this);
				gridView.setOnItemLongClickListener(XChatEditView.this);
				gridView.setOnItemClickListener(XChatEditView.this);
				gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				faceRoot.addView(gridView);
				
				// Offset within the package times 10: the package's second page covers its items
				// 10 to 19.
				int nStart = (nPos-nowPositionPager) * CUSTOM_COUNT;
				int nEnd = nStart + CUSTOM_COUNT;
				if (nEnd > countOfPackage) {
					nEnd = countOfPackage;
				}
				adapter.clear();
				for (int nIndex = nStart; nIndex < nEnd; nIndex++) {
					adapter.addItem(nIndex);
				}
			}
			return viewRoot;
		}
		/**
		 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
		 * which the refresh methods need after page counts change.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
			}
	};

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
	}

	/**
	 * Keeps the indicator and tab strip in step with swipes. Index 4 opens the custom range and 3
	 * is treated as the last built-in page; index 0 only moves the dot; later custom pages show
	 * dot position - 4; package pages are matched against each start page. Indexes 1 and 2 reach
	 * the final branch.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position == 4) {
			mPageIndicatorExpression.setPageCount(nPageCountCustom, position);
			setCustomIndicationLine();
			setterPageIndicatorVisible(nPageCountCustom);
			mPageIndicatorExpression.setPageCurrent(0);
			changeBottomBarBGColor(2);
			// scrollerBGColor targets tab pager + 1, so 1 means the custom tab, 0 the built-in
			// tab, -1 the add tab and 2 + i the tab of package i.
			scrollerBGColor(1,false);
		} else if (position == 3){
			if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.GONE);
			mPageIndicatorExpression.setPageCount(nPageCountDefault, 0);
			setterPageIndicatorVisible(nPageCountDefault);
			mPageIndicatorExpression.setPageCurrent(position);
			changeBottomBarBGColor(1);
			scrollerBGColor(0,false);
		} else if(position < 1){
			scrollerBGColor(-1,false);
			mPageIndicatorExpression.setPageCurrent(position);
		}else if(position > 4 && position < mBaseCountPages){
			mPageIndicatorExpression.setPageCount(nPageCountCustom, 4);
			setCustomIndicationLine();
			setterPageIndicatorVisible(nPageCountCustom);
			mPageIndicatorExpression.setPageCurrent(position-4);
			changeBottomBarBGColor(2);
			// On the last custom page the strip is scrolled back toward the custom tab.
			if(position == mBaseCountPages-1){
				scrollerBGColor(1,false);
			}
		}else if(position >= mBaseCountPages){
			// For package i, before is the page offset from its start and after counts pages left
			// until the next start; the last package uses -1 as next start, so its after never
			// reaches 0. Example: starts 6 and 9, page 8 gives before 2 and after 0 for package 0,
			// setting its indicator and scrolling left; page 9 gives before 0 for package 1 and
			// scrolls right. Every package starting at or before the page sets the dot, so the
			// last such package wins.
			for(int i = 0 ;i< mFacePacageStartPosition.size();i++){
				Integer nowPosition = mFacePacageStartPosition.get(i);
				int beforeIndicatorPosition = position-(int)nowPosition;
				Integer nextPosition = -1;
				if(i+1 < mFacePacageStartPosition.size()){
					nextPosition = mFacePacageStartPosition.get(i+1);
				}
				int afterIndicatorPosition = ((int)nextPosition)-(position+1);
				if(beforeIndicatorPosition >= 0){
					Integer nowPackagePages = mFacePacageCountList.get(i);
					if(beforeIndicatorPosition == 0){
						mPageIndicatorExpression.setPageCount(nowPackagePages, nowPosition);
						setterPageIndicatorVisible(nowPackagePages);
						setPackageIndicationLine(i);
						changeBottomBarBGColor(3+i);
						scrollerBGColor(2+i,true);
					}
					if(afterIndicatorPosition == 0){
						mPageIndicatorExpression.setPageCount(nowPackagePages, nowPosition);
						setterPageIndicatorVisible(nowPackagePages);
						setPackageIndicationLine(i);
						changeBottomBarBGColor(3+i);
						scrollerBGColor(2+i,false);
					}
					mPageIndicatorExpression.setPageCurrent(position-nowPosition);
				}
			}
		}
		else {
			mPageIndicatorExpression.setPageCurrent(position);
		}
	}
	/**
	 * A single page hides the dots but keeps their space, using INVISIBLE rather than GONE.
	 */
	private void setterPageIndicatorVisible(Integer nowPackagePages) {
		if(nowPackagePages == 1){
			mPageIndicatorExpression.setVisibility(View.INVISIBLE);
		}else{
			mPageIndicatorExpression.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The indicator line appears only for sections of more than 15 pages; 15 or fewer hide it.
	 */
	private void setCustomIndicationLine() {
		if(nPageCountCustom > 15){
			if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.VISIBLE);
		}else{
			if(mPageIndicatorLine != null)  mPageIndicatorLine.setVisibility(View.GONE);
		}
	}
	
	private void setPackageIndicationLine(int packageIndex) {
		Integer faceCount = mFacePacageCountList.get(packageIndex);
		if(faceCount > 15){
			if(mPageIndicatorLine != null) mPageIndicatorLine.setVisibility(View.VISIBLE);
		}else{
			if(mPageIndicatorLine != null)  mPageIndicatorLine.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets tabs 1 and up to the normal colour and paints tab type white; tab 0, the add tab, is
	 * never repainted. type must be a valid tab index.
	 */
	public void changeBottomBarBGColor(int type){
		for(int i =1;i< faceTypeBGArrary.size();i++){
			faceTypeBGArrary.get(i).setBackgroundColor(getResources().getColor(R.color.facebg));
		}
		faceTypeBGArrary.get(type).setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Scrolls the tab strip when tab pager + 1 is outside the visible run. Tabs are 45dp wide, and
	 * the run is floor(screen width / tab width) - 1 tabs from the one at the strip's left offset.
	 * Example: a 1080px screen with 135px tabs gives 8 - 1 = 7; at offset 0 tabs 0 to 7 count as
	 * visible, so pager 9 (tab 10) moving right calls onClicked(10 - 7 = 3), while moving left to
	 * a tab before the run calls onClicked with that tab's own index.
	 */
	private void scrollerBGColor(int pager,boolean rightOritention) {
		final int typeTotal = pager + 1;
		
		final int offsetPath = CommonUtils.dip2px(mContext, 45);
		
		int screenWidth = getScreenWidth();
		float countShowned = screenWidth / (float)offsetPath;
		final int countShownedViCross = ((int)Math.floor(countShowned))-1;
		int zeroType = countShownedViCross;
		int nowX = mfaceLinear.getmLeftX();	
		int totalType = mFacePacageStartPosition.size()+mBaseCountPages;
		int nowLeftType = nowX/offsetPath;
		int nowRightType = nowLeftType + countShownedViCross;
		
		if(nowRightType > totalType)nowRightType = totalType;
		if(typeTotal > nowRightType || typeTotal < nowLeftType){
			if(rightOritention && typeTotal > zeroType){
				int moveType = typeTotal - countShownedViCross;
				mfaceLinear.onClicked(moveType);
			}
			if(!rightOritention && typeTotal < nowLeftType){
				mfaceLinear.onClicked(typeTotal);
			}
		}
	}
	
	/**
	 * Width of the default display in pixels, read through WindowManager.
	 */
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
    }
	
	/**
	 * Draws one grid cell per item, inflating a new cell every time. mType 0: the item is a
	 * drawable id, 0 meaning the delete icon; 1: the item indexes faceCustom, where 0 is the add
	 * placeholder; 2 and up: the item indexes package list mType - 2, and the cell is tagged with
	 * its Emotion so click handlers can tell package cells from custom ones.
	 */
	private static class ExpressionImageAdapter extends SetBaseAdapter<Integer> {

		private int mType;
		private Context mContext;
		private View viewRoot;
		public ExpressionImageAdapter(Context context,int type) {
			mContext = context;
			mType = type;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (mType == 0) {
				viewRoot = View.inflate(mContext, R.layout.item_emotionview, null);
				ImageView imageView = (ImageView)viewRoot.findViewById(R.id.item_emotionview);
				Integer id = (Integer) getItem(position);
				if (id == 0) {
					imageView.setImageResource(R.drawable.emotion_del);
				} else {
					imageView.setImageResource(id);
				}
			}else if(mType == 1){
				viewRoot = View.inflate(mContext, R.layout.item_emotionview_middle, null);
				ImageView imageView = (ImageView)viewRoot.findViewById(R.id.item_emotionview);
				Integer customDataIndex = (Integer) getItem(position);
				if (customDataIndex == 0) {
					imageView.setImageResource(R.drawable.select_group_add_btn);
				} else {
					Emotion emotion = faceCustom.get(customDataIndex);
					String url = EmotionUtil.getEmotionUrl(emotion.getIcon());
					ApplicationPresenter.displayEmotionImage(mContext, url, imageView);
				}
			}else{
				viewRoot = View.inflate(mContext, R.layout.item_emotionview_big, null);
				ImageView imageView = (ImageView)viewRoot.findViewById(R.id.item_emotionview);
				TextView nameText = (TextView)viewRoot.findViewById(R.id.item_emotionname);
				Integer customDataIndex = (Integer) getItem(position);
				ArrayList arrayList = mPackageEmoitonData.get(mType-2);
				Emotion emotion = (Emotion)arrayList.get(customDataIndex);
				String url = EmotionUtil.getEmotionUrl(emotion.getIcon());
				String name = emotion.getName();
				nameText.setText(name);
				ApplicationPresenter.displayEmotionImage(mContext, url, imageView);
				viewRoot.setTag(R.string.emoiton_tag,emotion);
			} 

			return viewRoot;
		}
	}


	/**
	 * Everything the bar sends goes through here: onSendCheck gates text sending, onSendText
	 * receives trimmed text, onSendVoice the recorded file path, onSendPlugin the tapped GroupApp,
	 * onRecordFail the recorder's failure flag. This class always passes null as the XMessage
	 * argument.
	 */
	public interface OnEditListener {
		public boolean onSendCheck();
		public void onSendText(CharSequence text, XMessage msg);
		public void onSendVoice(String strPath, XMessage msg);
		public void onSendPlugin(Object tag);
		public void onRecordFail(boolean bFailByNet);
	}
	
	/**
	 * Receives the cursor offset when the text box is tapped.
	 */
	public interface OnEditFocusListener{
		public void onFocusCheck(int editTextCursor);
	}

	public void onRecordStarted() {
	}

	/**
	 * The finished recording's path is handed to the edit listener, if one is set.
	 */
	public void onRecordEnded(String strRecordPath) {
		if (mOnEditListner != null) {
			mOnEditListner.onSendVoice(strRecordPath, null);
		}

	}

	public void onRecordFailed(boolean bFailByNet) {
		if (mOnEditListner != null) {
			mOnEditListner.onRecordFail(bFailByNet);
		}

	}

	public void setOnEditListener(OnEditListener listener) {
		mOnEditListner = listener;
	}
	
	public void setOnEditFocusListener(OnEditFocusListener listener) {
		mOnEditFocusListner = listener;
	}

	/**
	 * Lets the host pause the recorder helper; onWindowVisibilityChanged also pauses and resumes
	 * it.
	 */
	public void onPause() {
		mRecordViewHelper.onPause();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Removes the indicator's change listener and ends the recorder helper started by onCreate in
	 * initRecordPrompt.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mPageIndicatorExpression != null){
			mPageIndicatorExpression.removeChangeListener();
		}
		mRecordViewHelper.onDestroy();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			mRecordViewHelper.onResume();
		} else {
			mRecordViewHelper.onPause();
		}
	}

	/**
	 * Shared by all emoticon grids. On ACTION_DOWN a tap in the dot band jumps the pager: the band
	 * lies between 180dp - 35dp - 18dp and 180dp - 35dp, and the dots, each 6dp plus spacing, are
	 * centred on this view's width. Example: if 6dp is 12px, 3 dots with 10px spacing span 66px;
	 * with width 720 startX is 327, so x = 350 falls in the second dot (349 to 371) and selects
	 * mStartPagerPosition + 1. Returning false leaves the grid's own handling in place.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			float x = ev.getX();
			float y = ev.getY();
			int width = XChatEditView.this.getWidth();
			int height = CommonUtils.dip2px(mContext, 180);
			int bottomHeight = CommonUtils.dip2px(mContext, 35);
			int sixLenght = CommonUtils.dip2px(mContext, 6);
			int yMax = height-bottomHeight;
			int yMin = height-bottomHeight-sixLenght*3;
			if( y < yMax && y > yMin){
				int pointTotalLenght = pagerCount * sixLenght + pagerCount * spaceLenght;
				int pointEachLenght  = sixLenght + spaceLenght;
				int startX = width/2 - pointTotalLenght/2;
				int overX  = startX + pointTotalLenght;
				if(x > startX && x < overX){
					for(int i = 0 ; i < pagerCount ; i++){
						int startEachX = i * pointEachLenght + startX;
						int overEachX  = (i+1) * pointEachLenght  + startX; 
						if(x < overEachX && x > startEachX){
							mViewPagerExpression.setCurrentItem(mStartPagerPosition+i);
						}
					}
				}
			}
			break;
		// Releasing after a long-press preview closes it, re-enables paging and consumes the
		// event.
		case MotionEvent.ACTION_UP:
			if(popupWindow != null && popupWindow.isShowing()){
				mPopupWinOpen = false;
				popupWindow.dismiss();
				mViewPagerExpression.setNoScroll(false);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Only 5-column grids preview: a package cell uses its tagged Emotion, a custom cell looks up
	 * faceCustom by its index, and the add placeholder is skipped. Always returns true, consuming
	 * the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		GridView gridView = (GridView)parent;
		Integer resid = (Integer) parent.getItemAtPosition(position);
		if (gridView.getNumColumns() == (CUSTOM_COUNT/2)) {
			Emotion groupEmotion = (Emotion)view.getTag(R.string.emoiton_tag);
			if(groupEmotion == null){
				Emotion objectCustom = faceCustom.get(resid);
				if(objectCustom != null){
					if(!"first".equals(objectCustom.getId())){
						createPopupForEmotion(view,EmotionUtil.getEmotionUrl(objectCustom.getIcon())); 
					}
				}
			}else{
				createPopupForEmotion(view,EmotionUtil.getEmotionUrl(groupEmotion.getIcon()));
			}
		}
		return true;
	}
	
	/**
	 * In 5-column grids a package cell or custom emotion is pushed as a SEND_EMOTION_MESSAGE
	 * event, and the placeholder opens EditExpressionActivity. In the built-in grid the drawable's
	 * code text is inserted at the cursor with an ImageSpan of the drawable at 60% size over it,
	 * so the text holds the code while the image shows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Integer resid = (Integer) parent.getItemAtPosition(position);
		int nIndex = mEditText.getSelectionStart();
		Editable editable = mEditText.getEditableText();
		GridView gridView = (GridView)parent;
		if (gridView.getNumColumns() == (CUSTOM_COUNT/2)) {
			Emotion groupEmotion = (Emotion)view.getTag(R.string.emoiton_tag);
			if(groupEmotion == null){
				Emotion objectCustom = faceCustom.get(resid);
				if(objectCustom != null){
					if("first".equals(objectCustom.getId())){
						Intent intent = new Intent(mContext,EditExpressionActivity.class);
						mContext.startActivity(intent);
					}else{
						AndroidEventManager.getInstance().pushEvent(EventCode.SEND_EMOTION_MESSAGE, objectCustom);
					}
				}
			}else{
				AndroidEventManager.getInstance().pushEvent(EventCode.SEND_EMOTION_MESSAGE, groupEmotion);
			}
		}else{
			// Any failure while building the span is printed and the text is left unchanged.
			try{
				SpannableStringBuilder ssb = new SpannableStringBuilder(ExpressionCoding.getCodingByResId(resid));
				Drawable d = getResources().getDrawable(resid);
				d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*0.6), (int)(d.getIntrinsicHeight()*0.6));
				ssb.setSpan(new ImageSpan(d), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(nIndex, ssb);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * The send button looks enabled only while the trimmed text is non-empty; its click handler
	 * runs either way and does its own empty check.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!TextUtils.isEmpty(s.toString().trim())){
			sendButton.setBackgroundResource(R.drawable.selector_sendbutton);
		}else{
			sendButton.setBackgroundResource(R.drawable.send_btn_disabled);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * Deletes backwards from the cursor: if an ImageSpan ends exactly at the cursor the whole
	 * span's text goes, otherwise one character. Example: a span over 2 to 7 with the cursor at 7
	 * deletes 2 to 7; with the cursor at 6 only index 5 goes. Nothing happens at position 0.
	 */
	private void onClickDel(ImageView faceDel){
		faceDel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int nIndex = mEditText.getSelectionStart();
				Editable editable = mEditText.getEditableText();
				if (nIndex > 0) {
					// 先找有没imagespan
					ImageSpan[] spans = editable.getSpans(0, mEditText.length(),
							ImageSpan.class);
					boolean bDelete = false;
					for (ImageSpan span : spans) {
						int s = editable.getSpanStart(span);
						int e = editable.getSpanEnd(span);
						if (e == nIndex) {
							editable.delete(s, e);
							bDelete = true;
							break;
						}
					}
					if (!bDelete) {
						editable.delete(nIndex - 1, nIndex);
					}
				}
			}
		});
	}
	
	public void removeXBizListener(){
		
	}
	
	/**
	 * Shows a 150 by 175dp focusable preview below the cell, shifted 50dp left, and locks pager
	 * swiping until onTouch sees ACTION_UP. URLs whose last four characters contain .gif go to the
	 * GIF loader, others to the chat image loader.
	 */
	private void createPopupForEmotion(View anchorView,String url) {  
		mViewPagerExpression.setNoScroll(true);
		View view = View.inflate(mContext, R.layout.popupwindow_emotion, null);
		int pxWidth = CommonUtils.dip2px(mContext, 150);
		int pxHeight = CommonUtils.dip2px(mContext, 175);
    	popupWindow = new PopupWindow(view, pxWidth, pxHeight,true);  
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
    	ImageView popwinImage = (ImageView)view.findViewById(R.id.popup_image);
    	if(url.substring(url.length()-4).contains(".gif")){			
			ApplicationPresenter.displayRightScaleImageGif(mContext, url,popwinImage,null);
    	}else{
    		ApplicationPresenter.displayChatImage(mContext, url, popwinImage, null);
    	}
		int offValue = CommonUtils.dip2px(mContext, -50);
		popupWindow.showAsDropDown(anchorView,offValue,0);
		mPopupWinOpen = true;
    }  

	
	/**
	 * Renders each plugin as an 80dp square tile, reusing convertView. Location type 0 shows a
	 * state-list placeholder while its avatar is loaded by id; other types map to fixed drawables.
	 * The name is shortened to fit 70dp, and the image carries the GroupApp under
	 * R.string.xeditsView with the bar's onClick as listener.
	 */
	public class PluginItemAdapter extends SetBaseAdapter<GroupApp> {

		private Context mContext;
		private ImageView imageView;
		public PluginItemAdapter(Context ac) {
			mContext = ac;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(16)
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				int nSize = SystemUtils.dipToPixel(mContext, 80);
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.plugin_item_view, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(nSize,
						nSize));
			}
			GroupApp item = (GroupApp) getItem(position);
			imageView = (ImageView) convertView.findViewById(R.id.btn_itemPhoto);
			TextView nameTx = (TextView) convertView.findViewById(R.id.btnName);
			if (item != null) {
				int type = item.getLocaltionType();
				switch(type){
					case 0:
						imageView.setImageDrawable(setImageViewBackground());
						AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
						avatarHttpPresenter.displayAvatarWithRefreshGroupApp(mContext, item.getId(), imageView, false);
						break;
					case GroupApp.PHOTO:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_morephoto));
						break;
					case GroupApp.VIDEO:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_morecamera));
						break;
					case GroupApp.FILE:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_morefile));
						break;
					case GroupApp.WISH:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_more_files1));
						break;
					case GroupApp.NOTIFY:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_morenotify));
						break;
					case GroupApp.EXERCISE:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_sport));
						break;
					case GroupApp.POST:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_post));
						break;
					case GroupApp.ADD:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_group_add_btn));
						break;
					case GroupApp.AUDIO:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_select));
						break;
					case GroupApp.VIDEO_FREQUENCY:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.video_select));
						break;
					case GroupApp.LOCATION_SHARE:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.location_select));
						break;
					case GroupApp.WEBRTC_AUDIO:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.audio_select));
						break;
					case GroupApp.WEBRTC_VIDEO:
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.video_select));
						break;
				}

				nameTx.setText(StringUitls.dealDetailString(nameTx,item.getName(), SystemUtils.dipToPixel(mContext, 70)));
			}
			imageView.setTag(R.string.xeditsView, item);
			imageView.setOnClickListener(XChatEditView.this);
			return convertView;
		}
		/**
		 * Maps the focused, selected and pressed combinations listed below to common_box.
		 */
		public Drawable setImageViewBackground() {
			StateListDrawable drawable=new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_focused,
		        -android.R.attr.state_selected,
		        -android.R.attr.state_pressed},
		getResources().getDrawable(R.drawable.common_box));
			drawable.addState(new int[] { android.R.attr.state_focused,
		        android.R.attr.state_selected,
		        -android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.common_box));
			drawable.addState(new int[] { android.R.attr.state_selected,
				        android.R.attr.state_pressed },
						getResources().getDrawable(R.drawable.common_box));
			drawable.addState(new int[] { android.R.attr.state_pressed},
					getResources().getDrawable(R.drawable.common_box));
			return drawable;

		}
	}

}
