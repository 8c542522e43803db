/*
 * Shows group members as cells with an avatar and a name, reusing cell views through a ViewHolder
 * kept in each view's tag.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

public class CheckGroupAvatarAdapter
  extends SetBaseAdapter
{
  private Context context;
  
  public CheckGroupAvatarAdapter(Context context)
  {
    this.context = context;
  }
  
  /**
   * Views are inflated only when convertView is null. The avatar is loaded from the member's id
   * and name on every bind, with refresh set to false.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    if (convertView == null)
    {
      convertView = LayoutInflater.from(this.context).inflate(R.layout.check_avatar_cell,null);
      viewHolder = new ViewHolder();
      viewHolder.mImageViewAvatar = ((ImageView)convertView.findViewById(R.id.avatar_image));
      viewHolder.mTextViewName = ((TextView)convertView.findViewById(R.id.avatar_name));
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder)convertView.getTag();
    }
    GroupMember users = (GroupMember) getItem(position);
    AvatarHttpPresenter avatar = new AvatarHttpPresenter();
    avatar.displayAvatarWithRefresh(this.context, users.getId(), users.getName(), null, viewHolder.mImageViewAvatar, false);
    viewHolder.mTextViewName.setText(users.getName());
    return convertView;
  }
  
  private static class ViewHolder
  {
    public ImageView mImageViewAvatar;
    public TextView mTextViewName;
  }
}
