/*
 * While mIsLv1Back is set, lists only the entries that are not users (departments); otherwise
 * counting and lookup fall through to DepartmemberAdapter.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;

import com.garbenor.gocom.improtocol.Departmember;

import java.util.ArrayList;
import java.util.List;

public class OrgDepartmemberAdapter extends DepartmemberAdapter{

	public OrgDepartmemberAdapter(Context context, OnChildViewClickListener listener) {
		super(context, listener);
	}
	
	@Override
	public int getCount() {
		int iCount = 0;
		// Counts department entries only; for example, [user, deptA, user, deptB] gives 2.
		if(mIsLv1Back){
			for(Departmember d : mListObject){
				if(!d.isUser()){
					++iCount;
				}
			}
		}else{
			iCount = super.getCount();
		}
		return iCount;
	}
	
	@Override
	public Object getItem(int position) {
		Object item;
		if(mIsLv1Back){
			// Rebuilds the filtered list on each call so that position indexes departments only;
			// with the list above, position 1 returns deptB.
			List<Departmember> list = new ArrayList<Departmember>();
			for(Departmember d : mListObject){
				if(!d.isUser()){
					list.add(d);
				}
			}
			item = list.get(position);
		}else{
			item = super.getItem(position);
		}
		return item;
	}
}
