/*
 * Lists calendar months, each row a date heading above a non-scrolling grid of day cells built by
 * a new CalendarAdapter for that year and month. Tapping a day of the shown month highlights it in
 * the static clickedView, so only one day is highlighted across all rows. The tap then
 * synchronously runs DB_ReadMessageByDate for the row's chat id and date. When a message exists,
 * the adapter reads every message id from that chat's encrypted table, finds the message's
 * position and opens the single or group chat at it; otherwise it shows a toast.
 */
package com.garbenor.gocom.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.DatabaseManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.CalendarItem;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.NoScrollGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CalendarItemAdapter extends SetBaseAdapter {

    private Context context;
    /**
     * Static, so the highlighted day is shared by all instances and rows. The next tap restores
     * its colour and clears its background.
     */
    public static TextView clickedView;
    /**
     * Month and day are unpadded, in the same form as the date string built on click, so the
     * equals check against todayDate works.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    private Date date = new Date();
    /**
     * Computed once, when the adapter is created.
     */
    private String todayDate = sdf.format(date);
    private boolean isClicked;

    public CalendarItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                R.layout.adapter_calendar, null);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.gridView = (NoScrollGridView) convertView
                    .findViewById(R.id.gridview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CalendarItem calenderItem = (CalendarItem) getItem(position);
        holder.tvDate.setText(calenderItem.getDate());
        // A new day-grid adapter and a new click listener are set on each bind, so a recycled row
        // always reflects its current CalendarItem.
        CalendarAdapter adapter = new CalendarAdapter(
                calenderItem.getContext(), calenderItem.getYear(),
                calenderItem.getMonth());
        holder.gridView.setAdapter(adapter);
        holder.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        holder.gridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        isClicked = true;
                        // The day adapter's getView is called again to reach the cell layout. Its
                        // first child's tag holds the day TextView only for days of the shown
                        // month; padding days have a null tag and their taps are ignored.
                        final LinearLayout ll = (LinearLayout) holder.gridView
                                .getAdapter().getView(position, view, null);
                        TextView textSone = (TextView) ll.getChildAt(0);
                        Object obj = textSone.getTag();
                        // 若tag有值，则证明此天数是本月的，可以被点击
                        if (obj != null) {
                            TextView tv = (TextView) obj;
                            if (clickedView != null) {
                                clickedView.setTextColor(context
                                        .getResources().getColor(
                                            R.color.text_select));
                                clickedView.setBackground(null);
                            }

                            String searchDate = calenderItem.getYear() + "-"
                                    + calenderItem.getMonth() + "-"
                                    + tv.getText().toString();
                            // CalendarAdapter.todayText, when set, turns green if today itself was
                            // tapped and goes back to the normal text colour for any other day.
                            if (searchDate.equals(todayDate)) {// 若点击到今天，则今天变为白色字体，背景为绿色
                                if (CalendarAdapter.todayText != null) {
                                    CalendarAdapter.todayText
                                            .setTextColor(context
                                                    .getResources()
                                                    .getColor(
                                                        R.color.green_light));
                                }
                            } else {// 若点击到其他天，则今天恢复原貌
                                if (CalendarAdapter.todayText != null) {
                                    CalendarAdapter.todayText
                                            .setTextColor(context
                                                    .getResources()
                                                    .getColor(
                                                        R.color.text_select));
                                }
                            }
                            tv.setBackgroundResource(R.drawable.shape_search_bg);
                            tv.setTextColor(Color.WHITE);
                            clickedView = tv;
                            // runEvent returns synchronously; return param 0 is the found message,
                            // or null when the chat has no message on that date.
                            GCMessage msg = (GCMessage) AndroidEventManager
                                    .getInstance()
                                    .runEvent(
                                        EventCode.DB_ReadMessageByDate,
                                        calenderItem.getId(),
                                        searchDate).getReturnParamAtIndex(0);
                            if (msg != null) {// 当天有消息,跳转页面
                                // 获取当前聊天窗口表名
                                String tableName = getTableName(calenderItem
                                        .getId());
                                // 该表名下的所有消息id存入列表
                                ArrayList<String> allMsgIdsList = new ArrayList<String>();
                                getAllids(tableName, allMsgIdsList);
                                // 根据当前消息ID在表名的位置
                                int positon = allMsgIdsList.indexOf(msg.getId());
                                // A message with an empty group id opens the single chat, and one
                                // with a group id opens the group chat. Both get the position, the
                                // total id count and the message id.
                                if (TextUtils.isEmpty(msg.getGroupId())) {
                                    SingleChatActivity.launchForSearchBydate(
                                        (Activity) context,
                                        calenderItem.getId(),
                                        calenderItem.getName(), positon,
                                        allMsgIdsList.size(), true, msg.getId(), true);
                                } else {
                                    GroupChatActivity.launchForSearchBydate(
                                        (Activity) context,
                                        calenderItem.getId(),
                                        calenderItem.getName(), positon,
                                        allMsgIdsList.size(), true, msg.getId(), true);
                                }
                            } else {// 当天无消息，气泡提示
                                ToastManager.getInstance(context).show("当天没有消息");
                            }
                        }
                    }
                });
        return convertView;
    }

    protected String getTableName(String id) {
        return TextUtils.isEmpty(id) ? null : "msg"
                + id.replaceAll("-", "").replace("{", "").replace("}", "")
                        .replace("@", "_").replace(".", "");
    }

    /**
     * Appends the messageid column of every row in the table, in the order the query returns them,
     * with no sort applied. Any exception is printed and swallowed, leaving the list with whatever
     * rows were read. The cursor is always closed in finally.
     */
    protected void getAllids(String name, ArrayList mAllIdsList) {
        String messageId = "";
        SQLiteDatabase db = DatabaseManager.mEncryptDBHelper
                .getReadableDatabase("DBKEY");
        Cursor cursor = null;
        try {
            cursor = db.query(name, new String[] { "messageid" }, null, null,
                null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    messageId = cursor
                            .getString(cursor.getColumnIndex("messageid"));
                    mAllIdsList.add(messageId);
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

    class ViewHolder {

        TextView tvDate;
        NoScrollGridView gridView;
    }

}
