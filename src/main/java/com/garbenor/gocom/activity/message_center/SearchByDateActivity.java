/*
 * Shows a month-by-month calendar of one conversation's history, from the month of its first
 * stored message up to the current month, with a fixed row of weekday titles above it. onCreate
 * asks the event manager for the first message date of the conversation id that launch passes. It
 * expands that date into one CalendarItem per year and month and hands the items to a
 * CalendarItemAdapter on the list. Each item is built with the conversation id and name taken from
 * the intent.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.CalendarAdapter;
import com.garbenor.gocom.adapter.CalendarItemAdapter;
import com.garbenor.gocom.adapter.CalendarWeekAdapter;
import com.garbenor.gocom.improtocol.CalendarItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SearchByDateActivity extends GCBaseActivity{
    @BindView(R.id.lv_calendar)
    ListView mListView;
    @BindView(R.id.week_grideview)
    GridView mWeekGrideView;
    /**
     * Month and day are not zero-padded, so splitting a formatted date on '-' yields plain
     * integers that parseInt reads directly.
     */
    private SimpleDateFormat sdf =new SimpleDateFormat("yyyy-M-d");
    /**
     * One CalendarItem per month, oldest first; it stays empty when the event returns null.
     */
    ArrayList<CalendarItem> itemList = new ArrayList<CalendarItem>();
    ArrayList<String> weekList = new ArrayList<String>();

    /**
     * Captured when the activity is created; it fixes which month counts as the current one.
     */
    private Date date = new Date();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        // These static fields belong to the adapter classes, so they are reset to null here before
        // the new adapters are built, dropping any views kept from an earlier screen.
        CalendarAdapter.todayTv=null;
        CalendarAdapter.todayText=null;
        CalendarItemAdapter.clickedView=null;
        // A null event skips the whole month list, leaving only the weekday titles and an empty
        // calendar.
        Event msgEvent = mEventManager.runEvent(EventCode.DB_ReadFirstMessage,id);
        if (msgEvent != null){
            String firstMsgDate = (String) msgEvent.getReturnParamAtIndex(0);
            String currentDate = sdf.format(date);
            ArrayList<String> dateList = new ArrayList<String>();
            // An empty first-message date skips expansion, so dateList receives only today's date
            // below.
            if(!TextUtils.isEmpty(firstMsgDate)){
                String[] splitDate = firstMsgDate.split("-");
                int firstMsgYear = Integer.parseInt(splitDate[0]);
                int firstMsgMonth = Integer.parseInt(splitDate[1]);
                // This local array shadows the date field for the rest of this block.
                String[] date = currentDate.split("-");
                int currentYear = Integer.parseInt(date[0]);
                int currentMonth = Integer.parseInt(date[1]);
                // Same year: one entry per month from the first message's month up to the current
                // month.
                if(firstMsgYear == currentYear){
                    for(int i =firstMsgMonth;i<=currentMonth;i++){
                        dateList.add(firstMsgYear+"-"+i);
                    }
                }else{
                    // Across years, the first year starts at the first message's month, the
                    // current year stops at the current month, and any year between runs 1 to 12.
                    // A first message in month 11 and today in month 2 of the next year yields
                    // months 11 and 12, then 1 and 2.
                    for(int i = firstMsgYear;i<=currentYear;i++){
                        int firshtMonth = 1;
                        int maxMonth = 12;
                        if(i==firstMsgYear){
                            firshtMonth = firstMsgMonth;
                        }else if(i==currentYear){
                            maxMonth = currentMonth;
                        }
                        for(int j = firshtMonth;j<=maxMonth;j++){
                            dateList.add(i+"-"+j);
                        }
                    }
                }
            }
            // The entries above hold only year and month, so today's full date is appended
            // whenever the list is empty or lacks firstMsgDate verbatim. The loop below cuts it
            // back to year and month, where it merges with the current month's entry if one
            // exists.
            if(dateList.size() == 0 || !dateList.contains(firstMsgDate)){
                dateList.add(currentDate);
            }

            // Removes duplicate year-month pairs while keeping order, so the appended full date
            // never adds a second tile for the same month.
            ArrayList<String> monthList = new ArrayList<String>();
            for(int i =0;i<dateList.size();i++){
                String[] splitDate = dateList.get(i).split("-");
                String year = splitDate[0];
                String month = splitDate[1];
                String showDate = year +"-"+month;
                if(!monthList.contains(showDate)){
                    monthList.add(showDate);
                }
            }
            for(int i = 0;i<monthList.size();i++){
                String[] splitDate = monthList.get(i).split("-");
                String year = splitDate[0];
                String month = splitDate[1];
                String showDate = year +"年"+ month +"月";
                CalendarItem item = new CalendarItem(this, showDate, Integer.parseInt(year), Integer.parseInt(month),id,name);
                itemList.add(item);
            }
        }

        //把星期放在外层gridview中
        weekList.add("日");
        weekList.add("一");
        weekList.add("二");
        weekList.add("三");
        weekList.add("四");
        weekList.add("五");
        weekList.add("六");
        // Weekday titles start on Sunday and sit in a grid outside the scrolling list.
        CalendarWeekAdapter weekAdapter = new CalendarWeekAdapter(this);
        mWeekGrideView.setAdapter(weekAdapter);
        // A transparent selector keeps taps on the weekday titles from highlighting them.
        mWeekGrideView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        weekAdapter.addAll(weekList);

        //adapter
        CalendarItemAdapter adapter = new CalendarItemAdapter(this);
        mListView.setAdapter(adapter);
        adapter.addAll(itemList);
        // Passing the item count, one past the last index, scrolls the list to its end, so the
        // newest month shows first.
        mListView.setSelection(itemList.size());
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleText = "按日期查找";
        ba.mAddBackButton = true;
    }

    /**
     * Starts this screen for one conversation; onCreate reads id and name back under the same
     * keys.
     */
    public static void launch(Activity activity,String id,String name){
        Intent intent = new Intent(activity,SearchByDateActivity.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        activity.startActivity(intent);
    }
}
