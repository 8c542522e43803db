package com.garbenor.gocom.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.personal_center.ConnectBaseActivity;
import com.garbenor.gocom.adapter.POIListAdapter;
import com.garbenor.gocom.improtocol.POIItemWrap;
import com.garbenor.utils.AMapUtil;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * POI关键字搜索。
 */
public class POIKeySearchActivity extends ConnectBaseActivity implements
		View.OnClickListener,TextWatcher,
		PoiSearch.OnPoiSearchListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener {

	protected ImageView clearKey;
	/**
	 * 搜索功能相关
	 */
	protected EditText searchEditText;
	protected TextView mSearch;
	private String deepType = "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|"
			+ "生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|"
			+ "政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|"
			+ "公司企业|道路附属设施|地名地址信息|公共设施";
	private PoiResult poiResult;
	private PoiSearch.Query query;
	private PoiSearch poiSearch;
	
	private String keyWord = "";
	private ProgressDialog progDialog = null;// 搜索时进度条
	private int currentPage = 0;// 当前页面，从0开始计数
	private POIListAdapter adapter = null;
	private ListView poilist = null;
	private LinearLayout backArea = null;
	private TextView noResultTip = null;
	
	private String curCity = "";
	private LatLonPoint latLonPoint = null;
	
	private boolean isAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_poi_key_search);
		SystemUtils.setStatusBar(this);
		curCity = getIntent().getStringExtra("city");
		latLonPoint = getIntent().getParcelableExtra("point");
		
		init();
	}
	
	/**延迟弹出键盘*/
	@Override
	protected void onResume() {
		super.onResume();
		searchEditText.setFocusable(true);
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.requestFocus();
		// A new Timer is created on every resume, and showSoftInput runs on its background thread
		// 800 ms later. Flag 1 is SHOW_IMPLICIT.
		final Timer timer = new Timer();  
		timer.schedule(new TimerTask() {  
		    public void run() {  
		            InputMethodManager inputManager =   
		                    (InputMethodManager) searchEditText.getContext().getSystemService(INPUT_METHOD_SERVICE);  
		            inputManager.showSoftInput(searchEditText, 1);  
		            timer.cancel();
		    }  
		}, 800);  
	}

	/**
	 * 初始化
	 */
	private void init() {
		noResultTip = (TextView) findViewById(R.id.no_result_tip);
		clearKey = (ImageView) findViewById(R.id.ivClear);
		clearKey.setOnClickListener(this);
		mSearch = (TextView) findViewById(R.id.btnSearch);
		// 搜索按钮开始不可点击
		mSearch.setEnabled(false);
		mSearch.setOnClickListener(this);
		searchEditText = (EditText) findViewById(R.id.etSearch);
		searchEditText.addTextChangedListener(this);
		
		backArea = (LinearLayout)findViewById(R.id.back_area);
		backArea.setOnClickListener(this);
		poilist = (ListView)findViewById(R.id.search_result_list);
		poilist.setOnItemClickListener(this);
		poilist.setOnScrollListener(this);
		adapter = new POIListAdapter(this);
		poilist.setAdapter(adapter);
	}


	/**
	 * 按输入的关键字开始搜索
	 */
	public void searchButton() {
		keyWord = AMapUtil.checkEditText(searchEditText);
		if ("".equals(keyWord)) {// 搜索字为空，提示输入
			ToastManager.getInstance(getApplicationContext()).show(R.string.tip_input_key);
			return;
		} else {
			doSearchQuery();
		}
	}

	/**
	 * 开始进行poi搜索(默认全国范围搜索)
	 */
	protected void doSearchQuery() {
		// Marks the nationwide pass so an empty first result falls back to the city search.
		isAll = true;
		showProgressDialog();// 显示进度框
		currentPage = 0;
		query = new PoiSearch.Query(keyWord, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();// 异步搜索
	}
	
	/**
	 * Same query as doSearchQuery but limited to curCity, which comes from the "city" extra. It
	 * shows no dialog of its own and relies on the one left open by the nationwide pass.
	 */
	protected void doSearchQueryByCurCity(){
		isAll = false;
		currentPage = 0;
		query = new PoiSearch.Query(keyWord, "", curCity);
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	/**
	 * 显示进度条对话框
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		// Not cancelable: the dialog stays until onPoiSearched dismisses it.
		progDialog.setCancelable(false);
		progDialog.setMessage("正在搜索:\n" + keyWord);
		progDialog.show();
	}

	/**
	 * 隐藏进度条对话框
	 */
	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivClear:
			searchEditText.setText(null);
			break;
		case R.id.btnSearch:
			// The list is cleared before the network check, so a tap while offline still empties
			// it.
			adapter.clearList();
			if(SystemUtils.isNetworkAvailable(POIKeySearchActivity.this)){
				searchButton();
			}
			break;
		case R.id.back_area:
			finish();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
			clearKey.setVisibility(View.VISIBLE);
		} else {
			clearKey.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text is trimmed first, so whitespace-only input keeps the search button disabled and the
		// clear icon hidden.
		if(TextUtils.isEmpty(searchEditText.getText().toString().trim())){
			mSearch.setEnabled(false);
		}else{
			mSearch.setEnabled(true);
		}
		
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// rCode 1000 is success. A result is used only if its query equals the current one, so a
		// reply to a query that a newer search has replaced is dropped.
		if (rCode == 1000) {
			if (result != null && result.getQuery() != null
					&& result.getQuery().equals(query)) { // 搜索poi的结果
				poiResult = result;
				List<PoiItem> poiItems = poiResult.getPois(); // 取得当前页的poiitem数据
	            poiResult.getSearchSuggestionCitys();
				if (poiItems != null && poiItems.size() > 0) {
					// Advanced only for a non-empty page, so the next scroll asks for the page
					// after the one just shown.
					currentPage ++;
					List<POIItemWrap> list = new ArrayList<POIItemWrap>();
					for(int i = 0 ; i < poiItems.size() ; i ++){
						// The first item of a page is flagged true only while the list is empty; on
						// later pages it is added unflagged like the rest.
						if(i == 0){
							if(adapter.getCount() == 0){
								list.add(new POIItemWrap(poiItems.get(i),true));
							}else{
								list.add(new POIItemWrap(poiItems.get(i),false));
							}
						}else{
							list.add(new POIItemWrap(poiItems.get(i),false));
						}
					}
					adapter.appendPoiList(list);

				} else {
					// 全国范围无结果时改为在当前城市搜索
					if(isAll && adapter.getCount() == 0){
						doSearchQueryByCurCity();
						return;
					}else{
						// Shown only when earlier pages exist, that is when a later page came back
						// empty.
						if(adapter.getCount() != 0){
							ToastManager.getInstance(getApplicationContext()).show(R.string.no_more_result);
						}
					}
					
				}
			}
		} else if (rCode == 1101) {
			ToastManager.getInstance(getApplicationContext()).show(R.string.error_network);
		} else if (rCode == 1002) {
			ToastManager.getInstance(getApplicationContext()).show(R.string.error_key);
		} else {
			ToastManager.getInstance(getApplicationContext()).show(getString(R.string.error_other)+rCode);
		}
		dissmissProgressDialog();
		if(adapter.getCount() == 0){
			poilist.setVisibility(View.GONE);
			noResultTip.setVisibility(View.VISIBLE);
		}else{
			poilist.setVisibility(View.VISIBLE);
			noResultTip.setVisibility(View.GONE);
		}
	}

	/**
	 * POI详情查询回调方法
	 */
	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rCode) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent();
		PoiItem item = ((POIItemWrap)adapter.getItem(position)).getItem();
		intent.putExtra("item", item);
		// Result code 200 with the chosen PoiItem under "item".
		setResult(200, intent);
		finish();
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling stops with the last row visible.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& poilist.getLastVisiblePosition() == (poilist.getCount() - 1)){
			nextPageQuery(currentPage);//加载下一页
		}
	}
	
	/**
	 * Reuses the last query and PoiSearch, changing only the page number; the reply comes back
	 * through onPoiSearched.
	 */
	private void nextPageQuery(int pageNum){
		query.setPageNum(pageNum);
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
