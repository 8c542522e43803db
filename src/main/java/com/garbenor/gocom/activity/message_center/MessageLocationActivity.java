/*
 * Lists the messages received from one user across every table whose name starts with "msg",
 * fifteen at a time, and opens the matching chat when one is tapped. onCreate reads the user from
 * the launch intent, sets up the list and calls searchDB. searchDB collects the msg tables, and
 * getMsg runs one UNION ALL query at the shared offset. returnResultCount then decides whether
 * pull-to-load-more stays enabled, and onLoadMore calls searchDB again for the next page. On a
 * tap, getTableName and getAllids collect the message ids of the target chat so the chat screen
 * gets the item's position and the total count.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.adapter.MessageLocationItemAdapter;
import com.garbenor.gocom.improtocol.MessageLocationItem;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.view.custom_listview.XListView;
import com.garbenor.view.custom_listview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能描述: 某个用户发送的全部消息列表，点击后定位到聊天中的该条消息<br>
 */
public class MessageLocationActivity extends GCBaseActivity implements
        IXListViewListener, OnItemClickListener {

    /**
     * Bound as the sender filter in getMsg, and used to derive the single chat table in
     * onItemClick.
     */
    private String userId;
    private String userName;
    
    private MessageLocationItemAdapter mAdapter;
    /**
     * Rows already paged past; each page adds its row count, so after two full pages the next
     * query starts at offset 30.
     */
    private int offset;
    /**
     * Row count of the last query, taken before empty rows are skipped, so it can be larger than
     * the number of items actually added.
     */
    private int returnResultCount = 0;

    @BindView(R.id.lv_msg)
    XListView mListView;

    /**
     * The extras "userId" and "userName" are read back in onCreate.
     */
    public static void launch(Activity activity, String userId, String userName) {
        Intent i = new Intent(activity, MessageLocationActivity.class);
        i.putExtra("userId", userId);
        i.putExtra("userName",userName);
        activity.startActivity(i);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, and onInitAttribute uses userName to build
        // the title.
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // Load-more stays off until searchDB sees a full page of 15 rows.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        mAdapter = new MessageLocationItemAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // First page, with offset still 0.
        searchDB();
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleText = userName + "的消息";
        ba.mAddBackButton = true;
    }

    /**
     * Loads one page of up to 15 messages and appends it to the adapter, then advances offset and
     * toggles load-more.
     */
    private void searchDB() {
        SQLiteDatabase sldb = DatabaseManager.mEncryptDBHelper
                .getReadableDatabase("DBKEY");
        List<MessageLocationItem> dataList = new ArrayList<MessageLocationItem>();
        // Reset first so that no tables or a failed query count as an empty page and disable
        // loading.
        returnResultCount = 0;
        List<String> allTableNames = getTableNames(sldb);
        List<String> msgTableName = new ArrayList<String>();
        if (allTableNames != null) {
            for (int i = 0; i < allTableNames.size(); i++) {
                // Keeps only tables with the "msg" prefix, the same naming that getTableName
                // produces.
                if (allTableNames.get(i).startsWith("msg")) {
                    msgTableName.add(allTableNames.get(i));
                }
            }
            if (msgTableName.size() > 0) {
                getMsg(sldb,dataList, msgTableName, offset);
            }
        }
        // Example: a page of 15 rows moves offset from 0 to 15 and keeps load-more on; a page of 7
        // moves it to 7 and turns load-more off.
        if (returnResultCount > 0) {
            onLoadFinished();
            // addAll appends, so pages accumulate in the order they are loaded.
            mAdapter.addAll(dataList);
            offset += returnResultCount;
            if (returnResultCount < 15) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
        } else {
            // stopLoadMore is still called so the list leaves its loading state even when nothing
            // came back.
            onLoadFinished();
            mListView.setPullLoadEnable(false);
        }
     
    }
    
    /**
     * 功能描述:取得所有表格名称
     * 
     * @param db
     * @return
     */
    private List<String> getTableNames(SQLiteDatabase db) {
        // Reads table names from sqlite_master in alphabetical order; on an error the names
        // collected so far are returned, possibly none.
        List<String> tableNameslist = new ArrayList<String>();
        String sql = "select name from sqlite_master where type='table' order by name ";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            while (c != null && c.moveToNext()) {
                String names = c.getString(0);
                if (names != null) {
                    tableNameslist.add(names);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null){
                c.close();
            }
        }

        return tableNameslist;
    }

    /**
     * Builds one sub-select per table for rows with fromself = 0, excluding message types 8
     * through 12. These are joined with UNION ALL and ordered newest first by sendtime, and 15
     * rows are taken starting at offset. Rows go into list, and the row count goes into
     * returnResultCount.
     */
    private void getMsg(SQLiteDatabase sldb, List<MessageLocationItem> list, List<String> tableNames, int offset) {
        Cursor c = null;

        try {
            StringBuffer sb = new StringBuffer();
            List<String> args = new ArrayList<String>();
            sb.append("select content,sendtime,groupid,groupname,messageid,messagetype,extstring,extstring2,vediothumb,location_adress,fromself,emotionicon from (");
            for (int i = 0; i < tableNames.size(); i++) {
                sb.append("select content,sendtime,groupid,groupname,messageid,messagetype,extstring,extstring2,vediothumb,location_adress,fromself,emotionicon from "
                        + tableNames.get(i)
                        + " where userid = ?"
                        + " and fromself = 0 and messagetype !=10 and messagetype !=8 and messagetype !=9 and messagetype !=11 and messagetype !=12 union all ");
                // One bound userId per table keeps the args count equal to the number of "?"
                // placeholders.
                args.add(String.valueOf(userId));
            }
            // 去掉最后多余的 " union all "
            sb = sb.delete(sb.length() - 11, sb.length());
            sb.append(") as temp order by temp.sendtime desc limit 15 offset "+offset);
            String sql = sb.toString();
            c = sldb.rawQuery(sql, args.toArray(new String[args.size()]));
            if (c != null) {
                // getCount includes rows that the loop below skips.
                returnResultCount = c.getCount();
                while (c.moveToNext()) {
                    MessageLocationItem mli = new MessageLocationItem();
                    mli.setContent(c.getString(c.getColumnIndex("content")));
                    mli.setSendTime(c.getString(c.getColumnIndex("sendtime")));
                    mli.setGroupId(c.getString(c.getColumnIndex("groupid")));
                    mli.setMessageId(c.getString(c.getColumnIndex("messageid")));
                    mli.setGroupName(c.getString(c.getColumnIndex("groupname")));
                    mli.setMessageType(c.getInt(c.getColumnIndex("messagetype")));
                    mli.setExtString(c.getString(c.getColumnIndex("extstring")));
                    mli.setExtString2(c.getString(c.getColumnIndex("extstring2")));
                    mli.setVedioThumbUrl(c.getString(c.getColumnIndex("vediothumb")));
                    mli.setMapAddress(c.getString(c.getColumnIndex("location_adress")));
                    mli.setEmotionIcon(c.getString(c.getColumnIndex("emotionicon")));
                    // Rows with empty content are dropped, except messages of type 17.
                    if(TextUtils.isEmpty(mli.getContent())&&mli.getMessageType() != 17){
                        continue;
                    }
                    // Content that contains the "!*~*!" marker is cut to the text before its first
                    // occurrence. For example, "hi!*~*!x" becomes "hi". When the content is valid
                    // JSON, it is parsed as a ReplyModel, both content and reply content are cut
                    // the same way, and the model is serialised back to JSON.
                    if(!TextUtils.isEmpty(mli.getContent())&&mli.getContent().contains("!*~*!")){
                        String content = mli.getContent();
                        if (!TextUtils.isEmpty(content)
                                && TextViewLeftProvider.isGoodJson(content)) {
                            Gson gson = new Gson();
                            ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
                            // Pattern.quote is needed because split takes a regex and "*" is a
                            // regex metacharacter.
                            String[] spliteContent = replyModel.getContent().split(Pattern.quote("!*~*!"));
                            String tempReplyContent = replyModel.getReplayContent();
                            if(!TextUtils.isEmpty(tempReplyContent)&&tempReplyContent.contains("!*~*!")){
                                replyModel.setReplayContent(tempReplyContent.split(Pattern.quote("!*~*!"))[0]);
                            }
                            replyModel.setContent(spliteContent[0]);
                            content = gson.toJson(replyModel);
                            mli.setContent(content);
                            
                        } else {
                            mli.setContent(content.split(Pattern.quote("!*~*!"))[0]);
                        }
                    }
                    list.add(mli);
                }
            }

        } catch (Exception e) {
            // On any failure the rows added before it stay in list, and returnResultCount keeps
            // whatever value it had reached.
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Pull-to-refresh is disabled in onCreate, so there is nothing to do here.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        
        // A short last page means there is nothing older, so loading just stops.
        if(returnResultCount < 15) {
            onLoadFinished();
        } else {
            searchDB();
        }
    }

    private void onLoadFinished() {
        mListView.stopLoadMore();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter index is one less than the list position.
        MessageLocationItem mli = (MessageLocationItem) mAdapter
                .getItem(position-1);
        // A message with a group id other than "msg" opens the group chat; otherwise it opens the
        // single chat with this user.
        if (!TextUtils.isEmpty(mli.getGroupId()) && !mli.getGroupId().equals("msg")) {
            String tableName = getTableName(mli.getGroupId());
            ArrayList<String> allMsgIdsList = new ArrayList<String>();
            getAllids(tableName, allMsgIdsList);   
            // The position is -1 when the id is not in the table.
            int positon = allMsgIdsList.indexOf(mli.getMessageId());
            GroupChatActivity.launch(this, mli.getGroupId(), mli.getGroupName(),positon,allMsgIdsList.size(),true,mli.getMessageId());
        }else{
            String tableName = getTableName(userId);
            ArrayList<String> allMsgIdsList = new ArrayList<String>();
            getAllids(tableName, allMsgIdsList);   
            int positon = allMsgIdsList.indexOf(mli.getMessageId());
            // MainActivity is started first, with the single chat started on top of it.
            MainActivity.launch(this);
            SingleChatActivity.launch(this, userId, userName,positon,allMsgIdsList.size(),true,mli.getMessageId());
        }
    }
    
    protected String getTableName(String id){
        return TextUtils.isEmpty(id) ? null : "msg"
                + id.replaceAll("-", "").replace("{", "").replace("}", "")
                        .replace("@", "_").replace(".", "");
    }
    /**
     * Appends every messageid in the table in the order the query returns it, with no ORDER BY. On
     * an error, the list keeps the ids read so far.
     */
    protected void getAllids(String tableName,ArrayList list){
        SQLiteDatabase db = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { "messageid" },
                    null, null, null, null, null);
            if (cursor != null) {
                while(cursor.moveToNext()){
                    String id = cursor.getString(cursor.getColumnIndex("messageid"));
                    list.add(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
