/*
 * Fills one row per department member: every row gets the same department avatar, shaped as a
 * rounded-rectangle bitmap, plus the member's name.
 */
package com.garbenor.gocom.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.utils.BitmapUtil;

public class AdbDepartmemberAdapter extends AdbAdapter<Departmember> {

    public AdbDepartmemberAdapter(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    protected void onUpdateView(ViewHolder viewHolder, int pos) {
        // The drawable is cast to BitmapDrawable, and the rounded bitmap is rebuilt on every row
        // update rather than cached.
        viewHolder.mImageViewAvatar.setImageBitmap(BitmapUtil.toRoundRectBitmap(((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.avatar_department)).getBitmap()));
        Departmember dm = (Departmember) getItem(pos);
        viewHolder.mTextViewName.setText(dm.getName());
    }
}
