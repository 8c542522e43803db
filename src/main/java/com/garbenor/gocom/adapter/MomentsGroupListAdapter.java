/*
 * Lists groups as choices for a moment's publish range. A checked state is kept per list position
 * in a map. When the "rights" preference contains 9, addAll prepends a "全公司" entry. It also moves
 * the groups whose ids match the user's saved range ids ahead of the others and marks them
 * checked. getView then draws each group's name, member count, avatar and checkbox from the list
 * and that map.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MomentsGroupListAdapter extends SetBaseAdapter<Group>{
	
	private SharedPreferences sp;
	protected Context mContext;
	protected boolean mIsCheck;
    public boolean mIsAllCheck;
    /**
     * Maps a list position to its checked state; a position with no entry counts as unchecked.
     */
    Map<Integer, Boolean> mMapPostionToChecked = new HashMap<Integer, Boolean>();
    
    private boolean ifHaveRights = false;
    private String rangeTextIds;
    
    public MomentsGroupListAdapter(Context context)
    {	
    	sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		mContext = context;
		// Saved publish-range ids for the local user, as a comma-separated string read once when
		// the adapter is built.
		rangeTextIds = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()+"rangetextid_encrypt", GCApplication.getLocalUser()+"rangetextid", "");
    }
    
    @Override
    public void addAll(Collection<Group> l) {
    	if (l != null) {
    		// The "rights" value is a comma-separated list; an entry equal to "9" adds the
    		// whole-company choice with id "12345678" at the front.
    		String[] s = ((String)SharedPreferenceManager.getSPValue("rights_encrypt","rights","")).split(",");
    		for (int i=0;i<s.length;i++) {
    			if ("9".equals(s[i])){
    				ifHaveRights = true;
    				break;
    			}
    		}
    		
    		if (ifHaveRights) {
    			mListObject.add(0, new Group("12345678", "全公司"));
    		}
			
			mListObject.addAll(l);
			
			List<Group> groupsNotCheck = new ArrayList<Group>();
			List<Group> groupsList = new ArrayList<Group>();
			
			//重新进去朋友圈时默认选中上次发布的动态范围
			if (!TextUtils.isEmpty(rangeTextIds)) {
				// Splits every entry, including the whole-company one, into checked groups (id in
				// the saved list) and unchecked ones, keeping list order, and records the checked
				// positions in the map.
				String[] ids = rangeTextIds.split(",");
				boolean hasCheck = false;
				for (int i=0;i<mListObject.size();i++) {
					hasCheck = false;
					for (String str:ids) {
						if (str.equals(mListObject.get(i).getId())) {
							hasCheck = true;
						}
					}
					if (hasCheck) {
						groupsList.add(mListObject.get(i));
						if (ifHaveRights) {
							if("全公司".equals(groupsList.get(0).getName())){
								mMapPostionToChecked.put(groupsList.size()-1, true);
							} else {
								mMapPostionToChecked.put(groupsList.size(), true);
							}
						} else {
							mMapPostionToChecked.put(groupsList.size()-1, true);
						}
					} else {
						groupsNotCheck.add(mListObject.get(i));
					}
					
				}
			}
			
			
			if( groupsList.size()>0) {
				mListObject.clear();
				// When a saved range matched, the list is rebuilt. An unchecked whole-company
				// entry comes first, then the checked groups, then the remaining unchecked ones.
				// This lines the recorded positions up with the top of the list.
				for(Group g : groupsNotCheck) {
					if("全公司".equals(g.getName())){
						mListObject.add(new Group("12345678", "全公司"));
						groupsNotCheck.remove(g);
						break;
					}
				}
				mListObject.addAll(groupsList);
				mListObject.addAll(groupsNotCheck);
				// Everything counts as checked when the checked count equals the size of the
				// incoming collection and the "全公司" entry is not one of the checked ones.
				if (groupsList.size()==l.size() && !(ifHaveRights && "全公司".equals(groupsList.get(0).getName()))) {
                	mIsAllCheck = true;
                }
			}
			
			notifyDataSetChanged();
			
		}
		
	}
    
    /**
     * Reports whether the whole-company entry was added, which also means position 0 holds it.
     */
    public boolean ifAllCompany() {
    	return ifHaveRights;
    }
    
    public void setItemCheck(int location,Boolean bl){
    	mMapPostionToChecked.put(location, bl);
    	this.notifyDataSetChanged();
    }
    
    /**
     * A null map entry counts as unchecked, so an unchecked position never throws on unboxing.
     */
    public boolean getItemChecked(int pos) {
    	return mMapPostionToChecked.get(pos)==null?false:mMapPostionToChecked.get(pos);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object obj = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_momentsgroup, null);
			viewHolder = new ViewHolder();
			onSetViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		onUpdateView(viewHolder, obj, position);
		
		return convertView;
	}
	
	protected void onSetViewHolder(ViewHolder viewHolder, View convertView){
		viewHolder.mViewBack = (LinearLayout)convertView.findViewById(R.id.viewBack);
		viewHolder.mImageViewAvatar = (ImageView)convertView.findViewById(R.id.ivAvatar);
		viewHolder.mTextViewName = (TextView)convertView.findViewById(R.id.tvName);
		viewHolder.mTextViewMember = (TextView)convertView.findViewById(R.id.tvMember);
		viewHolder.mViewSelect = convertView.findViewById(R.id.cbSelect);
	}
	
	protected void onUpdateView(ViewHolder viewHolder,Object item,int pos){
		
		Group group = (Group)item;
		
		// At position 0 with rights, the member count is made INVISIBLE rather than GONE, so the
		// whole-company entry keeps the same layout as the other rows.
		if (pos==0&&ifHaveRights) {
			viewHolder.mTextViewMember.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.mTextViewMember.setVisibility(View.VISIBLE);
		}
		
		int totalCount = group.getTotalCount();
		
		
		viewHolder.mTextViewName.setText(group.getName());
		viewHolder.mTextViewMember.setText("("+totalCount+")");
		
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefreshGroup(mContext, 
				group.getId(),
				viewHolder.mImageViewAvatar, false);
		
		// A missing entry and a false entry both draw the unchecked background; only an entry of
		// true draws the checked one.
		if (mMapPostionToChecked.size()==0||mMapPostionToChecked.get(pos) == null) {
			viewHolder.mViewSelect.setBackgroundResource(R.drawable.check_moment_group);
		} else {
			if (mMapPostionToChecked.get(pos)) {
				viewHolder.mViewSelect.setBackgroundResource(R.drawable.checked_moment_group);
			} else {
				viewHolder.mViewSelect.setBackgroundResource(R.drawable.check_moment_group);
			}
		}
	}
	
	protected static class ViewHolder{
		public LinearLayout mViewBack;
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		public TextView mTextViewMember;
		public View mViewSelect;
	}
}
