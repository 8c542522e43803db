/*
 * Lists service numbers with an avatar, a name, a red dot and a subscribe or cancel button. The
 * isAdd mode set in the constructor decides the row layout. In add mode the dot is hidden and the
 * button shown; otherwise the dot follows a per-user SharedPreferences string and the button is
 * hidden. Clicks on the button area carry the row's ServiceNumber as the view tag and go through
 * onClick to the OnChildViewClickListener, which the caller sets.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class ServiceNumberAdapter<E extends ServiceNumber> extends SetBaseAdapter<E> implements View.OnClickListener {
    /**
     * Add mode if true; it controls the dot and button visibility in getView.
     */
    private boolean isAdd;

    /**
     * Receives the clicked row's ServiceNumber, the clicked view's id and the view itself.
     */
    public interface OnChildViewClickListener {
        public void onChildViewClicked(Object obj, int viewId, View view);
    }

    private OnChildViewClickListener mOnChildViewClickListener;
    private Context context;

    public ServiceNumberAdapter(Context context, boolean isAdd) {
        this.context = context;
        this.isAdd = isAdd;
    }

    public void setOnChildViewClickListener(OnChildViewClickListener li) {
        mOnChildViewClickListener = li;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_subcried, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.sub_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.sub_name);
            viewHolder.redDot=(TextView) convertView.findViewById(R.id.tv_Dot);
            viewHolder.tvButton = (TextView) convertView.findViewById(R.id.tv_button);
            viewHolder.llSub = (RelativeLayout) convertView.findViewById(R.id.ll_sub);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ServiceNumber subscription = (ServiceNumber) getItem(position);
        // Reads the stored string under the local user's id plus "service_number", with "" as the
        // default, so the contains check below has a string to test.
        String service_number = (String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "service_number",null,"");
        if (isAdd){
            viewHolder.redDot.setVisibility(View.GONE);
        }else {
            // The dot shows when the stored string contains the id as a substring; any stored text
            // that includes the id counts.
            if (service_number.contains(subscription.getId())){
                viewHolder.redDot.setVisibility(View.VISIBLE);
            }else{
                viewHolder.redDot.setVisibility(View.GONE);
            }
            viewHolder.llSub.setVisibility(View.GONE);
        }
        // The tag lets onClick hand the row's ServiceNumber to the listener without looking up its
        // position.
        viewHolder.llSub.setTag(subscription);
        viewHolder.llSub.setOnClickListener(this);
        // A subscribed item shows "取消" in the download colour; an unsubscribed one shows "订阅" in
        // white on the open background.
        if (subscription.isSubscribed()) {
            viewHolder.llSub.setBackgroundResource(R.drawable.bg_download);
            viewHolder.tvButton.setText("取消");
            viewHolder.tvButton.setTextColor(context.getResources().getColor(R.color.blue_download));
        } else {
            viewHolder.llSub.setBackgroundResource(R.drawable.open);
            viewHolder.tvButton.setText("订阅");
            viewHolder.tvButton.setTextColor(context.getResources().getColor(R.color.white));
        }
        AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
        avatarHttpPresenter.displayAvatarWithRefreshChannel(context, subscription.getId(), viewHolder.icon, false);
        viewHolder.name.setText(subscription.getName());
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a listener has been set.
        if (mOnChildViewClickListener != null) {
            mOnChildViewClickListener.onChildViewClicked(view.getTag(), view.getId(), view);
        }
    }

    /**
     * Child views of one row, created once per inflated view and reused through its tag.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView redDot;
        TextView tvButton;
        RelativeLayout llSub;
    }


}
