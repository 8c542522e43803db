/*
 * Lists every text message in one conversation's encrypted table that contains all words of a
 * search key, one list section per hit, under a header giving the number of matches. launch passes
 * the conversation id, name, type, expected count and key. onCreate shows that count in the header
 * section, then getChatHistory queries the table synchronously and filters the rows again in Java.
 * It adds one adapter section per surviving row before the section adapter is attached to the
 * list. When the query finishes, the filtered count is posted to handler, which rewrites the
 * header text, and tapping a hit opens the matching chat at that message.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.UserChooseBaseActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSearchMoreSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.adapter.ChannelAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.SearchChannel;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.SearchResult;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class SearchDetailActivity extends UserChooseBaseActivity implements AdapterView.OnItemClickListener,
        AdbAdapter.OnChildViewClickListener, SectionIndexerView.OnSectionListener{
    @BindView(R.id.lv)
    ListView mListView;

    /**
     * Holds the header section first, then one single-item section per result, in the order
     * getChatHistory adds them.
     */
    protected SectionIndexerAdapter mSectionAdapter;
    protected String mId;
    protected String mName;
    protected String mKey;
    protected String mType;
    protected int mCount;
    protected AdbSearchMoreSectionAdapter searchMoreAdapter;
    /**
     * Message code getChatHistory uses to deliver the final match count to handler.
     */
    protected int UPDATETEXT = 1;
    /**
     * Built during field setup on the main thread, so messages are handled on the UI thread; obj
     * carries a boxed count that is unboxed and written into the header.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==UPDATETEXT){
                int mUpdateCount = (int)msg.obj;
                if(searchMoreAdapter != null){
                    searchMoreAdapter.setText("共"+mUpdateCount+"条相关记录");
                    searchMoreAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        mSectionAdapter = new SectionIndexerAdapter();
        mId = getIntent().getStringExtra("mId");
        mName = getIntent().getStringExtra("mName");
        mKey = getIntent().getStringExtra("mKey");
        mType = getIntent().getStringExtra("mType");
        // Defaults to 0 when absent; it is only the first header figure until handler posts the
        // recounted value.
        mCount = getIntent().getIntExtra("mCount",0);
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);
        // The list is cleared and detached before sections are rebuilt, then attached again after
        // getChatHistory, so it receives every section at once.
        mSectionAdapter.clear();
        mListView.setAdapter(null);
        String tips = "共"+mCount+"条相关记录";
        searchMoreAdapter = new AdbSearchMoreSectionAdapter(SearchDetailActivity.this,tips,String.valueOf(mCount));
        searchMoreAdapter.setVisible(true);
        mSectionAdapter.addSection(searchMoreAdapter);
        getChatHistory(mKey,mType,mId,mName);
        mListView.setAdapter(mSectionAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void getChatHistory(final String key, final String mType, final String mId, final String mName){
        // Opens the encrypted database with the passphrase given here; every query below runs on
        // the calling thread.
        SQLiteDatabase sldb = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
        // Every messageid in the table, in query order; a hit's index in this list becomes the
        // position used to jump to that message in the chat.
        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<SearchResult> userAndGrpList = new ArrayList<SearchResult>();
        /**由id获取表名***/
        String tableName = getTableName(mId);
        /**获取数据库中所有的id**/
        getAllids(tableName,sldb,idList);

        //遍历数据库（查询与key相关的聊天记录）
        StringBuffer sqlStringBuffer = new StringBuffer();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // A key containing spaces gets one LIKE per word, all joined by AND, plus the text-only
        // filter: key "ab cd" becomes two content LIKE clauses with %ab% and %cd%. Repeated spaces
        // produce empty words whose %% matches any content.
        if (!TextUtils.isEmpty(key) && key.contains(" ")){
            String[] words = key.split(" ");
            for (String word:words){
                sqlStringBuffer.append("content like ? and ");
                selectionArgs.add("%"+word+"%");
            }
            sqlStringBuffer.append("messagetype == 1 ");
        }else {
            sqlStringBuffer.append("content like ? and messagetype == 1 ");
            selectionArgs.add("%"+key+"%");
        }

        Cursor c = null;
        int totalCount = 0;
        try {
            /***查询**/
            c = sldb.query(tableName,new String[]{"content","messageid",
                    "sendtime","messagetype"},sqlStringBuffer.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),null,null,null);
            //表明语句有结果集返回
            if(c != null){
                //计算搜索到的聊天记录的总数
                totalCount = c.getCount();

                while (c.moveToNext()){
                    boolean isCanSearch = true;
                    String msgContent;
                    String content = c.getString(c.getColumnIndex("content"));
                    String id = c.getString(c.getColumnIndex("messageid"));
                    long time = c.getLong(c.getColumnIndex("sendtime"));
                    // -1 when getAllids did not collect this id.
                    int position = idList.indexOf(id);
                    /**处理回复消息的content**/
                    if (TextViewLeftProvider.isGoodJson(content)){
                        Gson gson = new Gson();
                        ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
                        if (!TextUtils.isEmpty(replyModel.getContent())){
                            msgContent = replyModel.getContent();
                        }else {
                            msgContent = content;
                        }
                    }else {
                        msgContent = content;
                    }
                    // Text from the marker onward is cut before matching, so words that the LIKE
                    // query found only in that tail do not count.
                    if(msgContent.contains("!*~*!")){
                        msgContent = msgContent.substring(0,msgContent.indexOf("!*~*!"));
                    }
                    //判断当前搜索到的聊天记录是否可用
                    for(String word:key.split(" ")){
                        //若当前字符串中不包含该词语，则跳出循环
                        if (msgContent.toLowerCase().contains(word.toLowerCase())){
                            // On a match, the shown content becomes the cleaned text rather than
                            // the stored JSON or marked string.
                            content = msgContent;
                            isCanSearch=true;
                            continue;
                        }else{
                            isCanSearch=false;
                            break;
                        }
                    }
                    // A SQL hit fails unless every word appears in the cleaned text, ignoring
                    // case; each failure is taken off the count.
                    if (!isCanSearch){
                        totalCount--;
                    }
                    if(isCanSearch){
                        SearchResult searchResult = new SearchResult();
                        searchResult.setContent(content);
                        searchResult.setPosition(position);
                        // The count stored here is totalCount as of this row, so rows read before
                        // later rejections carry a larger figure than the final one.
                        searchResult.setCount(totalCount);
                        searchResult.setTime(time);
                        searchResult.setAllMsgCount(idList.size());
                        searchResult.setMsgId(id);
                        // Inserting at index 0 reverses cursor order, so the last row read becomes
                        // the first result section.
                        userAndGrpList.add(0, searchResult);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c != null){
                c.close();
                // The final count is posted only when a cursor was opened; if the query throws,
                // the header keeps the count passed in.
                handler.sendMessage(handler.obtainMessage(UPDATETEXT,totalCount));
            }
        }
        // Each result becomes its own section; a type other than user, group or channel adds none.
        for (SearchResult sr:userAndGrpList) {
            if ("user".equals(mType)){
                User user = new User(mId,mName, true, sr.getCount());
                user.setPosition(sr.getPosition());
                user.setSearchAllMsgCount(sr.getAllMsgCount());
                user.setSearchMsgId(sr.getMsgId());
                creatUserAdapter(user, sr.getContent(), key, sr.getTime());
            }
            else if ("group".equals(mType)){
                Group grp = new Group(mId, mName, true, sr.getCount());
                grp.setPosition(sr.getPosition());
                grp.setSearchMsgId(sr.getMsgId());
                grp.setSearchAllMsgCount(sr.getAllMsgCount());
                creatGroupAdapter(grp, sr.getContent(), key, sr.getTime());
            }
            else if ("channel".equals(mType)){
                SearchChannel sc = new SearchChannel(mId,mName,true,sr.getCount());
                sc.setPosition(sr.getPosition());
                sc.setSearchMsgId(sr.getMsgId());
                sc.setSearchAllMsgCount(sr.getAllMsgCount());
                creatChannelAdapter(sc,sr.getContent(),key,sr.getTime());
            }
        }
    }


    /**
     * Returns true when sqlite_master lists a table with that trimmed name; any error yields
     * false.
     */
    protected boolean tabbleIsExist(String tableName,SQLiteDatabase db){
        boolean result = false;
        Cursor cursor = null;
        try{
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? ";
            cursor = db.rawQuery(sql,new String[]{tableName.trim()});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Appends every messageid of the table to list in cursor order; on failure the list keeps
     * whatever was read before the error.
     */
    protected void getAllids(String tableName,SQLiteDatabase db,ArrayList list){
        Cursor cursor = null;
        try{
            cursor = db.query(tableName,new String[]{"messageid"},null, null,null,null,null);
            if(cursor != null){
                while (cursor.moveToNext()){
                    //遍历获取所有聊天记录的id
                    String id = cursor.getString(cursor.getColumnIndex("messageid"));
                    //将查询的id添加到list中
                    list.add(id);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    protected String getTableName(String id){
        String tableName = null;
        if(TextUtils.isEmpty(id)){
            return null;
        }
        tableName ="msg"+ id.replaceAll("-", "").replace("{", "").replace("}", "").replace("@", "_").replace(".", "");
        return tableName;
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mAddBackButton = true;
        ba.mTitleTextStringId = R.string.chat_history;
    }

    /**
     * Only the ivInfo child view is handled; it opens details for the tapped item through the
     * inherited launchDetails.
     */
    @Override
    public void onChildViewClicked(Object item, int viewId, View v) {
        switch (viewId){
            case R.id.ivInfo:
                this.launchDetails(item);
                break;
        }
    }

    /**
     * Maps the index-bar section to the first list position of that section and scrolls there.
     */
    @Override
    public void onSectionSelected(SectionIndexerView view, int section) {
        int pos = mSectionAdapter.getPositionForSection(section);
        mListView.setSelection(pos);
    }

    /**
     * The header item and any other type pass through without action. Each chat type opens at the
     * stored position, with the table's message count and the message id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item =  parent.getItemAtPosition(position);
        if(item != null){
            if(item instanceof User){
                User user = (User)item;
                SingleChatActivity.launch(SearchDetailActivity.this,user.getId(),user.getName(),user.getPosition(),user.getSearchAllMsgCount(),true,user.getSearchMsgId());
            }else if (item instanceof Group){
                Group group = (Group) item;
                GroupChatActivity.launch(SearchDetailActivity.this, group.getId(),group.getName(),
                        group.getPosition(),group.getSearchAllMsgCount(),true,group.getSearchMsgId());
            }else if (item instanceof SearchChannel){
                SearchChannel sc = (SearchChannel)item;
                ChannelChatActivity.launch(SearchDetailActivity.this,sc.getId(),sc.getName(),sc.getPosition(),
                        sc.getSearchAllMsgCount(),true,sc.getSearchMsgId(),true);
            }
        }
    }

    /**
     * Wraps one user hit in its own adapter, with check mode off and this activity as click and
     * check listener, and appends it as the next section; the group and channel builders below do
     * the same for their types.
     */
    public void creatUserAdapter(User user , String content ,String key,long time){
        AdbUserAdapter adapter = new AdbUserAdapter(this);
        adapter.addItem(user);
        adapter.setSearchChatHistoryContent(content, time, key,0,true);
        adapter.setOnChildViewClickListener(this);
        adapter.setOnCheckCallback(this);
        adapter.setIsCheck(false);
        mSectionAdapter.addSection(adapter);
    }

    public void creatGroupAdapter(Group grp, String content, String key, long time){
        AdbGroupAdapter adapter = new AdbGroupAdapter(this);
        adapter.addItem(grp);
        adapter.showSearchContent(content,key, time,0,true,null);
        adapter.setOnChildViewClickListener(this);
        adapter.setOnCheckCallback(this);
        adapter.setIsCheck(false);
        mSectionAdapter.addSection(adapter);
    }

    protected void creatChannelAdapter(SearchChannel sc, String content, String key, long time){
        ChannelAdapter adapter  = new ChannelAdapter(this,content,key,time,0);
        adapter.addItem(sc);
        adapter.setOnChildViewClickListener(this);
        adapter.setOnCheckCallback(this);
        adapter.setIsCheck(false);
        adapter.notifyDataSetChanged();
        mSectionAdapter.addSection(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from four event codes when it is destroyed.
        this.removeEventListener(EventCode.ENHANCED_SEARCH);
        this.removeEventListener(EventCode.RecentChatChanged);
        this.removeEventListener(EventCode.ENHANCED_SEARCH_MYGROUPS);
        this.removeEventListener(EventCode.GC_SearchORG);
    }

    /**
     * If this activity is already in the task, CLEAR_TOP closes the activities above it, so a new
     * search does not stack another copy; the extras use the keys onCreate reads.
     */
    public static void launch(Activity activity,String id,String name,String type,int count,String key){
        Intent intent = new Intent(activity,SearchDetailActivity.class);
        intent.putExtra("mId",id);
        intent.putExtra("mName",name);
        intent.putExtra("mType",type);
        intent.putExtra("mCount",count);
        intent.putExtra("mKey",key);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
