/*
 * Lists points of interest, each with a title, an optional address and a selection mark, from a
 * list of POIItemWrap. setPoiList replaces the backing list with the caller's list object and
 * appendPoiList adds to it; both refresh the view, while clearList empties the list without a
 * refresh. getView reuses rows through a ViewHolder stored in the row's tag.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.POIItemWrap;
import com.garbenor.utils.AMapUtil;

import java.util.ArrayList;
import java.util.List;

public class POIListAdapter extends BaseAdapter {

	private Context context;
	static class ViewHolder {
		TextView pointName;
		TextView pointAddress;
		ImageView imageView;
	}

	private List<POIItemWrap> poiList = new ArrayList<POIItemWrap>();

	public POIListAdapter(Context context) {
		this.context = context;
	}

	public void setPoiList(List<POIItemWrap> poiList) {
		// The list is stored, not copied, so later changes by the caller or by appendPoiList act
		// on the same object.
		this.poiList = poiList;
		notifyDataSetChanged();
	}

	public void appendPoiList(List<POIItemWrap> list) {
		this.poiList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void clearList() {
		// There is no notifyDataSetChanged here; the list shows the old rows until the next
		// notify.
		this.poiList.clear();
	}

	@Override
	public int getCount() {
		return poiList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.poi_listview_item, null);
			holder = new ViewHolder();
			holder.pointName = (TextView) convertView
					.findViewById(R.id.point_name);
			holder.pointAddress = (TextView) convertView
					.findViewById(R.id.point_address);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.select_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Guards the empty case; getCount is 0 then, so this check only skips work.
		if(poiList.size() > 0){
			holder.pointName.setText(poiList.get(position).getItem().getTitle());
			String address = poiList.get(position).getItem().getSnippet();
			// An empty or null address hides the address line.
			if(AMapUtil.IsEmptyOrNullString(address)){
				holder.pointAddress.setVisibility(View.GONE);
			} else {
				holder.pointAddress.setVisibility(View.VISIBLE);
				holder.pointAddress.setText(poiList.get(position).getItem().getSnippet());
			}
			if(poiList.get(position).isFlag()){
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or
				// not they are selected.
				holder.imageView.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

}
