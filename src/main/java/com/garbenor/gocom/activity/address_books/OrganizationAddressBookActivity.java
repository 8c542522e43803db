/*
 * Shows an organization's departments and people as a drill-down list, with a breadcrumb trail for
 * going back up and, when mChooseType is 2, checkboxes and a select-all row for picking users.
 * Each level is fetched by pushing GC_GetORG: with no parameters for the top level, or with a
 * department id and the department itself for a child. onEventRunEnd tells the two apart by
 * whether the first parameter is null. Each loaded level is reordered into an optional select-all
 * header, then users, then departments, and cached by department name, so breadcrumb taps and the
 * back key redisplay cached lists without fetching again. One adapter is kept and its list swapped
 * between levels, while selection state lives in the inherited mMapLocalSelectedUsers and in
 * NetAppWebViewActivity.selectorJsModel.
 */
package com.garbenor.gocom.activity.address_books;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.personal_center.ChooseBaseActivity;
import com.garbenor.gocom.adapter.NewDepartmemberAdapter;
import com.garbenor.gocom.adapter.OnCheckCallBack;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.view.breadcrumbs.BreadcrumbsView;
import com.garbenor.view.breadcrumbs.DefaultBreadcrumbsCallback;
import com.garbenor.view.breadcrumbs.model.BreadcrumbItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Takes mChooseType, the selection maps, the size-bar fields and the launch extras from
 * UserChooseBaseActivity, and is itself passed to the adapter as its OnCheckCallBack.
 */
public class OrganizationAddressBookActivity extends UserChooseBaseActivity {

    @BindView(R.id.ab_etSearch)
    EditText abEtSearch;
    @BindView(R.id.ab_search_text)
    TextView abSearchText;
    @BindView(R.id.ab_ivClear)
    ImageView abIvClear;
    @BindView(R.id.ab_search_bar)
    RelativeLayout abSearchBar;
    @BindView(R.id.ab_search_image)
    RelativeLayout abSearchImage;
    @BindView(R.id.title_back)
    ImageView titleBack;
    @BindView(R.id.title_name)
    TextView titleName;
    @BindView(R.id.viewTitleContainer)
    RelativeLayout viewTitleContainer;
    @BindView(R.id.ab_breadcrumbsview)
    BreadcrumbsView abBreadcrumbsview;
    /**
     * Set when a department row starts a load and cleared when any GC_GetORG result arrives,
     * success or failure, so further department taps are ignored while one load is pending.
     */
    private boolean loadingStatus = false;
    @BindView(R.id.ab_recyclerview)
    RecyclerView abRecyclerview;
    /**
     * Message code handled by mHandler to hide the search image.
     */
    private final static int EDIT_REFRESH = 1011;
    /**
     * Root breadcrumb; its whitespace label is the same string used as the cache key for the
     * top-level list, so the two must stay identical.
     */
    private BreadcrumbItem mBaseItem;

    /**
     * Created once per screen, either on the first top-level result or by changeDataForViews;
     * afterwards only its list is swapped. While it is null, changeDataForViews takes its
     * first-display branch.
     */
    protected OrganizationRecyclerAdapter organizationRecyclerAdapter;
    public static final int ALLCHOOSE_NO = 1089;
    public static final int ALLCHOOSE_OK = 1099;


    /**
     * Lists per level keyed by department name, with the top level under the whitespace root
     * label; rebuilt empty on each top-level load. Two departments sharing a name share one entry,
     * the later load replacing the earlier.
     */
    private HashMap<String, ArrayList<Departmember>> stringDepartmemberHashMap;


    /**
     * Arranged top-level list, also stored in the cache under the root key.
     */
    private ArrayList<Departmember> departmembersRoot;
    public static boolean orgLaunchDetail;
    /**
     * Static, so shared by all instances; set when the first list shown is a lone organization's
     * children rather than the top level, which makes back from the second crumb close the screen.
     * Cleared in onDestroy.
     */
    public static boolean specialTag = false;


    /**
     * Consumes every message by returning true; only EDIT_REFRESH has an effect.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case EDIT_REFRESH:
                    abSearchImage.setVisibility(View.GONE);
                    break;

            }
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orgnizationaddressbook);
        // Binding must come after setContentView and before onClickAction, whose listeners use the
        // bound views.
        ButterKnife.bind(this);
        initSizeBar();
        onClickAction();
        // Starts the top-level load with no parameters; onEventRunEnd reads the resulting null
        // first parameter as the top-level case.
        mEventManager.pushEvent(EventCode.GC_GetORG);
    }

    /**
     * In selection mode shows the bottom bar with the OK button and the selected-count text, both
     * routed to this activity's onClick; otherwise hides it. If the layout has no size_bar view,
     * visibility and listeners are left untouched.
     */
    protected void initSizeBar(){
        mSizeBar = (RelativeLayout)findViewById(R.id.size_bar);
        mSelectedSize = ((TextView)findViewById(R.id.selectedSize));
        mButtonOK = (Button)findViewById(R.id.btnOK);

        if (mSizeBar != null) {
            if (mChooseType == 2) {
                mSizeBar.setVisibility(View.VISIBLE);
                mButtonOK.setOnClickListener(this);
                mSelectedSize.setOnClickListener(this);
                mButtonOK.setText(getString(R.string.sure));
            } else {
                mSizeBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Wires the back arrow, seeds the breadcrumbs with the root item, and makes a press on the
     * search box open SearchActivity.
     */
    private void onClickAction() {
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBaseItem = BreadcrumbItem.createSimpleItem("       ");

        abBreadcrumbsview.setItems(new ArrayList<>(Arrays.asList(mBaseItem)));
        abBreadcrumbsview.setCallback(new DefaultBreadcrumbsCallback<BreadcrumbItem>() {
            @Override
            public void onNavigateBack(BreadcrumbItem item, int position) {
                // Tapping an earlier crumb redisplays that level from the cache via the crumb's
                // getSelectedItem, with no fetch; the lookup only succeeds when that value matches
                // the department name the level was cached under.
                changeDataForViews(null, item.getSelectedItem());
            }

            @Override
            public void onNavigateNewLocation(BreadcrumbItem newItem, int changedPosition) {

            }
        });
        abBreadcrumbsview.onDoScrollAction(new BreadcrumbsView.ScrollAction() {//单方向横向滑动
            @Override
            public void doScrollAction() {
            }

            @Override
            public void doScrollActionBack() {
            }
        });
        abBreadcrumbsview.getParent();


        abEtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    //按下去时执行
                    case MotionEvent.ACTION_DOWN:
                        // Passes the base class's selection and sharing fields through to
                        // SearchActivity on each press.
                        SearchActivity.launch(OrganizationAddressBookActivity.this,
                            "",null,sourceClass,boolIsintransit,isFromWebShare,
                            sharedTitle,sharedText,webUrl,thumbUri,
                            uriList,fileUri,addOrCreatGrp,isFromJS,mId,mDefaultUserId, mDefaultUserName,isFromSingleChat,userId,userName);
                        break;
                }
                return false;//返回false才可以实现监听
            }
        });


    }


    /**
     * Handles GC_GetORG results in three cases: a top-level result (null first parameter) builds
     * the root list and adapter or drills straight into a lone organization; a successful child
     * result caches and shows that department's list; a failed child result pops the crumb added
     * before the load and shows a toast. Loading is cleared and the progress dialog dismissed in
     * every case.
     */
    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        int code = event.getEventCode();
        if (code == EventCode.GC_GetORG) {
            loadingStatus = false;
            dismissXProgressDialog();
            Object obj = event.getParamAtIndex(0);
            if (obj == null) {
                if (event.isSuccess()) {
                    List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
                    ArrayList<Departmember> departmembers = dataInjection(departs);
                    // Example: a top level of one department and no users arranges to that single
                    // department (no header, as there is no user), so its children load at once
                    // instead of showing a one-row list. One user alone never drills, since it is
                    // a user.
                    if (departmembers.size() == 1 && !departmembers.get(0).isUser()) {
                        goToOneOrgnization(departmembers.get(0));
                    } else {
                        // The activity is registered as the check callback only here and in
                        // changeDataForViews, both before the adapter is attached.
                        organizationRecyclerAdapter = new OrganizationRecyclerAdapter(departmembers);
                        organizationRecyclerAdapter.setOnCheckCallback(this);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        abRecyclerview.setLayoutManager(linearLayoutManager);
                        abRecyclerview.setItemAnimator(new DefaultItemAnimator());
                        abRecyclerview.setAdapter(organizationRecyclerAdapter);
                    }

                } else {
                    mToastManager.show(R.string.toast_disconnect);
                }
            }else if (event.isSuccess()){
                // The second parameter is the department pushed with the request; its name becomes
                // the cache key and matches the crumb added at the same time.
                Object o = event.getParamAtIndex(1);
                if (o != null && o instanceof Departmember) {
                    Departmember dm =(Departmember) o;
                    List<Departmember> departs = (List<Departmember>) event.getReturnParamAtIndex(0);
                    // The returned list is copied before arranging, but the copy holds the same
                    // Departmember objects, whose first-of-type flags arrangeEmployeeAndDepartment
                    // then sets.
                    ArrayList<Departmember> stringsArray = new ArrayList<Departmember>();
                    stringsArray.addAll(departs);
                    ArrayList<Departmember> departmembers =arrangeEmployeeAndDepartment(stringsArray);
                    stringDepartmemberHashMap.put(dm.getName(),departmembers);
                    changeDataForViews(departmembers,null);
                }
            } else {
                // The crumb is pushed before the load finishes, so a failed load removes it here;
                // the root crumb is never removed.
                if (abBreadcrumbsview.getItems().size() > 1) {
                    abBreadcrumbsview.removeLastItem();
                }
                mToastManager.show(R.string.toast_disconnect);
            }
        }
    }

    /**
     * Toggles selection of every eligible user in the shown list. Deselecting always proceeds;
     * selecting is refused with a toast when isAllChooseLimit reports the limit, leaving the
     * header unchecked. The header item's allChoose flag drives both the branch and the drawn
     * state, so it is changed only after the selection change succeeds.
     */
    private void headerAction(final OrganizationViewHolder holder, final ArrayList<Departmember> list, final Departmember depart) {
        holder.allChooseRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (depart.isAllChoose()) {
                    filterAndCancelLocalSelector(list);
                    depart.setAllChoose(false);
                    organizationRecyclerAdapter.notifyDataSetChanged();
                } else {
                    if (isAllChooseLimit(list)){
                        mToastManager.show(getString(R.string.selector_adduser_limit));
                    }else {
                        filterAndFillLocalSelector(list);
                        depart.setAllChoose(true);
                        organizationRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * This works on a copy, so removing entries never alters the adapter's list. Banned users,
     * globally selected users, locally selected users and the members a group already has are
     * skipped. The header and department
     * items fail the isUser check. It needs NetAppWebViewActivity.selectorJsModel to be set.
     */
    private void filterAndFillLocalSelector(ArrayList<Departmember> mList) {
        ArrayList<Departmember> departmembersTemp = new ArrayList<>();
        departmembersTemp.addAll(mList);

        // selectedList and banUsersList may be null and are checked, but the local map is used
        // directly and must not be null.
        ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
        ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
        HashMap<String, String> localSelectedUserMap = NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap();
        //筛选出未全选禁止操作用户
        for (Iterator<Departmember> iter = departmembersTemp.iterator(); iter.hasNext(); ) {
            Departmember item = iter.next();
            String id = item.getId();
            // Checks run in order ban, global selection, local selection; each removes through the
            // iterator, since removing through the list inside this loop would throw
            // ConcurrentModificationException.
            if (banUsersList != null && banUsersList.contains(id)) {
                iter.remove();
            } else if (selectedList != null && selectedList.contains(id)) {
                iter.remove();
            } else if (localSelectedUserMap.containsKey(id) || mMapLocalSelectedUsers.containsKey(id)) {
                iter.remove();
            }
        }
        //拿到list后添加到全局自己选人里面
        for (int i = 0; i < departmembersTemp.size(); i++) {
            Departmember departmember = departmembersTemp.get(i);
            // Users with an empty id are skipped, so they never enter the selection.
            if (!TextUtils.isEmpty(departmember.getId()) && departmember.isUser()) {
                addSelectorUser(departmembersTemp.get(i));
            }
        }


    }

    /**
     * Deselects users in the shown list, keeping a different set depending on selectedChange.
     * Requires selectorJsModel to be set. Unlike the fill path, users in mMapLocalSelectedUsers
     * are not excluded here.
     */
    private void filterAndCancelLocalSelector(ArrayList<Departmember> mList) {
        ArrayList<Departmember> departmembersTemp = new ArrayList<>();
        departmembersTemp.addAll(mList);

        ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
        Boolean selectedChange = NetAppWebViewActivity.selectorJsModel.getSelectedChange();
        ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
        NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap();
        //去除未全选禁止操作用户
        for (Iterator<Departmember> iter = departmembersTemp.iterator(); iter.hasNext(); ) {
            Departmember item = iter.next();
            String id = item.getId();
            //相当于全局的
            if (selectedChange != null && selectedChange){
                if (banUsersList != null && banUsersList.contains(id)) {
                    iter.remove();
                }
            }else {
                if (banUsersList != null && banUsersList.contains(id)) {
                    iter.remove();
                } else if (selectedList != null && selectedList.contains(id)) {
                    iter.remove();
                }
            }
        }
        for (int i = 0; i < departmembersTemp.size(); i++) {
            Departmember departmember = departmembersTemp.get(i);
            if (!TextUtils.isEmpty(departmember.getId()) && departmember.isUser()) {
                removeSelectorUser(departmembersTemp.get(i));
            }
        }
    }


    /**
     * Removes every entry equal to id, not just the first; a null id removes nothing, while a null
     * element in the list throws on equals.
     */
    public static void remove32(List<String> list, String id) {
        for (Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
            String item = iter.next();
            if (item.equals(id))
                iter.remove(); //这里要使用Iterator的remove方法移除当前对象，如果使用List的remove方法，则同样会出现ConcurrentModificationException

        }
    }

    /**
     * Rebuilds the cache and root list from a top-level result: each entry is copied into a new
     * Departmember from its id, name, domain and user count, the copies are arranged, and the
     * result is cached under the root label and returned. Each call discards every cached child
     * level.
     */
    private ArrayList<Departmember> dataInjection(List<Departmember> departs) {
        stringDepartmemberHashMap = new HashMap<>();
        departmembersRoot = new ArrayList<>();
        for (int i = 0; i < departs.size(); i++) {
            Departmember departmember = new Departmember(departs.get(i).getId(), departs.get(i).getName(), departs.get(i).getDomain(), false, false, departs.get(i).getUserCount());
            departmembersRoot.add(departmember);
        }
        departmembersRoot = arrangeEmployeeAndDepartment(departmembersRoot);
        stringDepartmemberHashMap.put("       ", departmembersRoot);
        return departmembersRoot;
    }


    /**
     * Returns a new list: an optional select-all header (selection mode and at least one user),
     * then users in input order, then departments in input order. The first department is flagged
     * first of its type; a user is flagged only when at input index 0. Example in selection mode,
     * input [D1, U1, D2, U2] gives [header, U1, U2, D1, D2] with only D1 flagged. Flags are set on
     * the input objects and never cleared.
     */
    private ArrayList<Departmember> arrangeEmployeeAndDepartment(ArrayList<Departmember> inputList) {

        ArrayList<Departmember> listArranged = new ArrayList<>();
        ArrayList<Departmember> groupArray = new ArrayList<>();
        if (mChooseType == 2 && isContainUser(inputList)) {
            Departmember departmember = new Departmember(true);
            listArranged.add(departmember);
        }

        for (int i = 0; i < inputList.size(); i++) {
            Departmember departmember = inputList.get(i);
            if (departmember.isUser()) {
                if (i == 0) {
                    departmember.setmIsZeroOfType(true);
                }
                listArranged.add(departmember);
            } else {
                groupArray.add(departmember);
            }
        }
        for (int i = 0; i < groupArray.size(); i++) {
            Departmember departmember = groupArray.get(i);
            if (i == 0) {
                departmember.setmIsZeroOfType(true);
            }
            listArranged.add(departmember);
        }
        return listArranged;
    }


    /**
     * True when any entry is a user; the loop stops at the first one found. Empty input gives
     * false.
     */
    public static boolean isContainUser(ArrayList<Departmember> inputList) {
        boolean containsTag = false;
        for (int i = 0; i < inputList.size() && !containsTag; i++) {
            Departmember departmember = inputList.get(i);
            if (departmember.isUser()) {
                containsTag = true;
            } else {
                containsTag = false;
            }
        }
        return containsTag;
    }

    /**
     * Sets the title text and turns off the base activity's back button; the layout's title_back
     * view closes the screen instead.
     */
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.organization_title;
        ba.mAddBackButton = false;
    }

    /**
     * Registers for GC_GetORG each time the screen comes back, which restores the listener that
     * the department-info tap removes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addAndManageEventListener(EventCode.GC_GetORG, true);

    }

    /**
     * Unregisters the listener and clears the static specialTag so the next instance starts
     * without it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeEventListener(EventCode.GC_GetORG);
        specialTag = false;
    }

    /**
     * Binds a mixed list of the select-all header, users and departments into one row layout,
     * showing the part each item needs. mOnCheckCallback must be set before binding, since user
     * rows call it without a null check.
     */
    public class OrganizationRecyclerAdapter extends RecyclerView.Adapter<OrganizationViewHolder> {

        public ArrayList<Departmember> mList;
        public OnCheckCallBack mOnCheckCallback;

        public void setOnCheckCallback(OnCheckCallBack onCheckCallback) {
            mOnCheckCallback = onCheckCallback;
        }

        /**
         * Keeps the list itself, so headerAction and the select helpers work on the same list the
         * rows show.
         */
        public OrganizationRecyclerAdapter(ArrayList<Departmember> list) {
            mList = list;
        }

        /**
         * Each row inflates the same layout holding both the header and the normal views; viewType
         * is not used, and onBindViewHolder switches which part is visible.
         */
        @Override
        public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(OrganizationAddressBookActivity.this, R.layout.item_recycler_orgab, null);
            return new OrganizationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final OrganizationViewHolder holder, final int position) {
            final Departmember depart = mList.get(position);
            // The header row draws its checkbox from the item's allChoose flag and rewires its
            // click on each bind, so the listener refers to the current list.
            if (depart.ismChooseTypeItem()) {
                holder.normalRL.setVisibility(View.GONE);
                holder.allChooseRL.setVisibility(View.VISIBLE);
                if (depart.isAllChoose()) {
                    holder.headCB.setBackgroundResource(R.drawable.org_selector_ok);
                } else {
                    holder.headCB.setBackgroundResource(R.drawable.org_selector_no);
                }
                headerAction(holder, mList, depart);
            } else {
                holder.normalRL.setVisibility(View.VISIBLE);
                holder.allChooseRL.setVisibility(View.GONE);

                // The first item of each group shows the gray separator, as flagged by
                // arrangeEmployeeAndDepartment.
                if (depart.ismIsZeroOfType()) {
                    holder.employeeTopgray.setVisibility(View.VISIBLE);
                } else {
                    holder.employeeTopgray.setVisibility(View.GONE);
                }
                if (depart.isUser()) {
                    holder.groupInfo.setVisibility(View.GONE);
                    holder.orgabEmployee.setVisibility(View.VISIBLE);
                    holder.orgabDepartment.setVisibility(View.GONE);
                    holder.employeeName.setText(depart.getName());
                    if (TextUtils.isEmpty(depart.getDuty())) {
                        holder.employeeTitle.setVisibility(View.GONE);
                    } else {
                        holder.employeeTitle.setVisibility(View.VISIBLE);
                        holder.employeeTitle.setText(depart.getDuty());
                    }
                    // Starts from the callback's answer; when selectorJsModel exists, the checks
                    // below override it with one of four states.
                    boolean tag = mOnCheckCallback.isCheck(depart);
                    holder.employeeSelector.setChecked(tag);
                    AvatarHttpPresenter presenter = new AvatarHttpPresenter();
                    presenter.displayAvatarWithRefresh(OrganizationAddressBookActivity.this, depart.getId(), depart.getName(), null, holder.employeeIcon, false);
                    String id = depart.getId();
                    // Later checks win: global selection gives state 0 or 2 depending on
                    // selectedChange, else the local map gives 0 or 1; then membership in
                    // mMapLocalSelectedUsers forces 2 and a ban forces 3. Example: a globally
                    // selected user with selectedChange false that is also banned ends in state 3.
                    if (NetAppWebViewActivity.selectorJsModel != null) {
                        ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
                        ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
                        if (selectedList != null && selectedList.contains(id)) {
                            if (NetAppWebViewActivity.selectorJsModel.getSelectedChange() != null && NetAppWebViewActivity.selectorJsModel.getSelectedChange()) {
                                //用户已在自己已选成员里面，整体加的
                                checkBoxSelecorFour(holder.employeeSelector, 0);
                            } else {
                                //与自己已选成员重合，操作要禁止
                                checkBoxSelecorFour(holder.employeeSelector, 2);
                            }
                        } else {
                            // Used without a null check, so selectorJsModel must provide this map.
                            HashMap<String, String> localSelectedUserMap = NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap();
                            if (localSelectedUserMap.containsKey(id)) {
                                checkBoxSelecorFour(holder.employeeSelector, 0);
                            } else {
                                //没有任何联系
                                checkBoxSelecorFour(holder.employeeSelector, 1);
                            }
                        }
                        if (mMapLocalSelectedUsers.containsKey(id)) {
                            checkBoxSelecorFour(holder.employeeSelector,2);
                        }
                        if (banUsersList != null && banUsersList.contains(id)) {
                            checkBoxSelecorFour(holder.employeeSelector, 3);
                        }
                    }
                    // Listeners are reattached on each bind so they refer to this row's item and
                    // position.
                    setOnClickAction(holder, position, depart, mList);
                } else {
                    //部门页面
                    holder.orgabDepartment.setVisibility(View.VISIBLE);
                    holder.orgabEmployee.setVisibility(View.GONE);
                    holder.deparName.setText(depart.getName());
                    // Shows the department's user count in parentheses, for example (12).
                    holder.deparSize.setText("(" + depart.getUserCount() + ")");
                    holder.orgabDepartment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored while another load is pending. The request carries the
                            // department id and the department, which makes onEventRunEnd treat
                            // the result as a child level; the crumb is pushed at once and popped
                            // there if the load fails.
                            if (!loadingStatus) {
                                loadingStatus = true;
                                onChildViewClicked(mList.get(position), holder.orgabDepartment.getId(), holder.orgabDepartment, mList);
                                mEventManager.pushEvent(EventCode.GC_GetORG,depart.getId(),depart);
                                abBreadcrumbsview.addItem( createItem(depart.getName()));
                            }
                        }
                    });
                    holder.groupInfo.setVisibility(View.VISIBLE);
                    holder.groupInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener stays removed while the details screen is open and is
                            // re-added by onResume when this screen returns.
                            removeEventListener(EventCode.GC_GetORG);
                            launchDepartmemberDetails(depart);
                        }
                    });
                }
            }
        }

        /**
         * Wires the checkbox and the whole row to the same selection path; items for which
         * NewDepartmemberAdapter.clickableCheckedDeny returns true ignore both.
         */
        private void setOnClickAction(final OrganizationViewHolder holder, final int position, final Departmember depart, final ArrayList<Departmember> list) {
            holder.employeeSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NewDepartmemberAdapter.clickableCheckedDeny(depart)) {
                        if (mChooseType == 2) {
                            // A CheckBox toggles itself before its click listener runs, so this
                            // flips it back; checkStatusChange then flips it once more with the
                            // matching background, leaving one net change.
                            if (holder.employeeSelector.isChecked()) {
                                holder.employeeSelector.setChecked(false);
                            } else {
                                holder.employeeSelector.setChecked(true);
                            }
                            onChildViewClicked(depart, holder.employeeSelector.getId(), holder.employeeSelector, list);
                            checkStatusChange(holder);
                        } else {
                            // Outside selection mode the row view, not the checkbox, is reported
                            // to onChildViewClicked.
                            onChildViewClicked(depart, holder.orgabEmployee.getId(), holder.orgabEmployee, list);
                            checkStatusChange(holder);
                        }
                    }
                }
            });
            holder.orgabEmployee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NewDepartmemberAdapter.clickableCheckedDeny(depart)) {
                        if (mChooseType == 2) {
                            // A row tap does not toggle the checkbox by itself, so
                            // checkStatusChange supplies the single flip.
                            onChildViewClicked(depart, holder.employeeSelector.getId(), holder.employeeSelector, list);
                            checkStatusChange(holder);
                        } else {
                            onChildViewClicked(depart, holder.orgabEmployee.getId(), holder.orgabEmployee, list);
                            checkStatusChange(holder);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Replaces the list without notifying; callers must call notifyDataSetChanged, as
         * changeDataForViews does.
         */
        public void changeData(ArrayList<Departmember> list) {
            mList = list;
        }
    }

    /**
     * Inverts the checkbox, pairing unchecked with state 1's background and checked with state
     * 0's.
     */
    public static void checkStatusChange(OrganizationViewHolder holder) {
        if (holder.employeeSelector.isChecked()) {
            checkBoxSelecorFour(holder.employeeSelector, 1);
            holder.employeeSelector.setChecked(false);
        } else {
            checkBoxSelecorFour(holder.employeeSelector, 0);
            holder.employeeSelector.setChecked(true);
        }
    }

    /**
     * Applies one of four display states: 0 checked and 1 unchecked with the normal backgrounds, 2
     * checked and 3 unchecked with the deny backgrounds. Any other value leaves the view as it is.
     */
    public static void checkBoxSelecorFour(CheckBox view, int status) {
        switch (status) {
            case 0 :
                view.setBackgroundResource(R.drawable.org_selector_ok);
                view.setChecked(true);
                break;
            case 1 :
                view.setBackgroundResource(R.drawable.org_selector_no);
                view.setChecked(false);
                break;
            case 2 :
                view.setBackgroundResource(R.drawable.org_selector_ok_deny);
                view.setChecked(true);
                break;
            case 3 :
                view.setBackgroundResource(R.drawable.org_selector_no_deny);
                view.setChecked(false);
                break;
            default :
                break;
        }
    }

    /**
     * Looks up every row view once; the checkbox visibility is fixed at creation from the static
     * ChooseBaseActivity.mChooseType.
     */
    public class OrganizationViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout employeeTopgray;
        public ImageView deparOritation;
        public TextView deparName;
        public TextView deparSize;
        public ImageView groupInfo;
        public RelativeLayout orgabDepartment;
        public ImageView employeeIcon;
        public CheckBox employeeSelector;
        public TextView employeeName;
        public TextView employeeTitle;
        public RelativeLayout orgabEmployee;
        public RelativeLayout normalRL;
        public RelativeLayout allChooseRL;
        public CheckBox headCB;
        public TextView headText;

        public OrganizationViewHolder(View view) {
            super(view);
            employeeTopgray = (RelativeLayout) view.findViewById(R.id.employee_topgray);
            deparOritation = (ImageView) view.findViewById(R.id.depar_oritation);
            deparName = (TextView) view.findViewById(R.id.depar_name);
            deparSize = (TextView) view.findViewById(R.id.depar_size);
            groupInfo = (ImageView) view.findViewById(R.id.groupInfo);
            orgabDepartment = (RelativeLayout) view.findViewById(R.id.orgab_department);
            employeeIcon = (ImageView) view.findViewById(R.id.employee_icon);
            employeeSelector = (CheckBox) view.findViewById(R.id.cb);
            if (ChooseBaseActivity.mChooseType == 2) {
                employeeSelector.setVisibility(View.VISIBLE);
            } else {
                employeeSelector.setVisibility(View.GONE);
            }
            employeeName = (TextView) view.findViewById(R.id.employee_name);
            employeeTitle = (TextView) view.findViewById(R.id.employee_title);
            orgabEmployee = (RelativeLayout) view.findViewById(R.id.orgab_employee);
            normalRL = (RelativeLayout) view.findViewById(R.id.recycler_normal);
            allChooseRL = (RelativeLayout) view.findViewById(R.id.recycler_allchoose);
            headCB = (CheckBox) view.findViewById(R.id.header_cb);
            headText = (TextView) view.findViewById(R.id.header_text);
        }
    }


    /**
     * Builds a crumb holding only the department name, the same string used as that level's cache
     * key.
     */
    private static BreadcrumbItem createItem(String name) {
        List<String> list = new ArrayList<>();
        list.add(name);
        return new BreadcrumbItem(list);
    }


    /**
     * Back steps up one crumb and redisplays the parent level from the cache; on the root crumb it
     * leaves the screen. With specialTag set, the root crumb holds the same list as the second, so
     * back from two crumbs leaves too. Example: crumbs [root, A, B] pop to [root, A] and show A's
     * cached list.
     */
    @Override
    public void onBackPressed() {
        if (abBreadcrumbsview.getItems().size() > 1) {
            if (!specialTag || abBreadcrumbsview.getItems().size() > 2) {
                abBreadcrumbsview.removeLastItem();
                int size = abBreadcrumbsview.getItems().size();
                changeDataForViews(null, abBreadcrumbsview.getItems().get(size - 1).getSelectedItem());
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drills into a department without the loadingStatus guard, for a lone top-level organization.
     * No adapter exists yet, so the result reaches the first-display branch of changeDataForViews,
     * which sets specialTag.
     */
    public void goToOneOrgnization(final Departmember depart) {
        mEventManager.pushEvent(EventCode.GC_GetORG,depart.getId(),depart);
        abBreadcrumbsview.addItem( createItem(depart.getName()));
    }





    /**
     * Shows the given list or, when it is null, the cached list for idItem; a missing or empty
     * cached list leaves the view unchanged. With no adapter yet, this is the lone-organization
     * case: it sets specialTag, stores the list under the root label so the root crumb shows it,
     * and creates the adapter. Otherwise it swaps the adapter's list, refreshes and scrolls to the
     * top.
     */
    private void changeDataForViews(ArrayList<Departmember> departmembers, String idItem) {

        if (departmembers == null&&!TextUtils.isEmpty(idItem)) {
            departmembers = stringDepartmemberHashMap.get(idItem);
            if (departmembers == null || departmembers.size() == 0) {
                return;
            }
        }
        if (organizationRecyclerAdapter == null) {
            specialTag = true;
            stringDepartmemberHashMap.put("       ", departmembers);
            organizationRecyclerAdapter = new OrganizationRecyclerAdapter(departmembers);
            organizationRecyclerAdapter.setOnCheckCallback(this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            abRecyclerview.setLayoutManager(linearLayoutManager);
            abRecyclerview.setItemAnimator(new DefaultItemAnimator());
            abRecyclerview.setAdapter(organizationRecyclerAdapter);
        } else {
            organizationRecyclerAdapter.changeData(departmembers);
            organizationRecyclerAdapter.notifyDataSetChanged();
            setRecycleViewPosition(abRecyclerview, 0);
        }
    }

    /**
     * Puts the item at position flush with the top edge; only a LinearLayoutManager is handled,
     * any other manager is left alone. setStackFromEnd(false) keeps the list laid out from the
     * top.
     */
    public void setRecycleViewPosition(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            // 如果是线性
            // 让其滚动到当前item的位置==目标位置，就是顶部
            LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
            linearManager.scrollToPositionWithOffset(position, 0);
            linearManager.setStackFromEnd(false);

        }
    }

    /**
     * Forwards only user items to handleUserItemClick with their id and name; departments and the
     * header are ignored here.
     */
    public void onChildViewClicked(Object item, int viewId, View view, ArrayList<Departmember> list) {

        if (item instanceof Departmember && ((Departmember) item).isUser()) {
            Departmember dm = (Departmember) item;
            handleUserItemClick(dm, dm.getId(), dm.getName());
        }
    }

}
