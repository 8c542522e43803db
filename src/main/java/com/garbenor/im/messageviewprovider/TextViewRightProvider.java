/*
 * Builds the right-hand bubble for text messages the user sent, reusing the left provider's holder
 * and bind logic. acceptHandle claims only messages that are text-typed and from self.
 * onSetViewHolder runs the parent's setup first, then inflates the text layout and binds its
 * quote-reply and body views onto the same TextViewHolder. It sets light-on-blue colours and width
 * limits, and swaps the inflated view into the holder's text/voice container in place of the
 * default content view. The font size is re-read from saved preferences on every call.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.macd.MacdTextView;

public class TextViewRightProvider extends TextViewLeftProvider {
    /**
     * Last font size read from preferences, in the units TextView.setTextSize(float) takes (sp).
     * Each onSetViewHolder call overwrites it.
     */
    private int tvSize = 16;

    public TextViewRightProvider(IMMessageViewProvider.OnViewClickListener onViewClickListener) {
        super(onViewClickListener);
    }

    /**
     * Both tests must pass, so text messages from other users are rejected here.
     */
    @Override
    public boolean acceptHandle(XMessage hm) {
        // type 1 is a text message
        if (hm.getType() == XMessage.TYPE_TEXT && hm.isFromSelf()) {
            return true;
        }
        return false;
    }

    @Override
    public void onSetViewHolder(View convertView, CommonViewHolder commonViewHolder) {
        // The parent sets up the shared holder first; the fields assigned below then replace
        // whatever views it bound there.
        super.onSetViewHolder(convertView, commonViewHolder);
        Context context = convertView.getContext();
        View view = LayoutInflater.from(convertView.getContext()).inflate(R.layout.message_content_text, null);
        TextViewHolder holder = (TextViewHolder) commonViewHolder;
        holder.mReplyRL = (RelativeLayout) view.findViewById(R.id.replay_rl);
        holder.mReplyName = (TextView) view.findViewById(R.id.replay_name);
        holder.mReplyContent = (TextView) view.findViewById(R.id.replay_content);
        holder.mReplyLine = view.findViewById(R.id.replay_line);
        holder.mReplyInto = (ImageView) view.findViewById(R.id.replay_into);
        // Quote-reply views get pale tints and the right-pointing jump icon so they read against
        // the sent-bubble background.
        holder.mReplyName.setTextColor(Color.parseColor("#CFEDFF"));
        holder.mReplyContent.setLinkTextColor(Color.parseColor("#CFEDFF"));
        holder.mReplyContent.setTextColor(Color.parseColor("#CFEDFF"));
        holder.mReplyLine.setBackgroundColor(Color.parseColor("#7DCFFF"));
        holder.mReplyInto.setImageResource(R.drawable.selector_returninto_right);
        holder.mLayout = (LinearLayout) view.findViewById(R.id.textViewlayout);
        holder.mTextView = (MacdTextView) view.findViewById(R.id.textView);
        holder.mTextViewNormal = (TextView) view.findViewById(R.id.textView_normal);
        holder.mTextView.setTextColor(Color.parseColor("#ffffff"));
        holder.mTextView.setLinkTextColor(Color.parseColor("#ffffff"));
        holder.mTextViewNormal.setTextColor(Color.parseColor("#ffffff"));
        holder.mTextViewNormal.setLinkTextColor(Color.parseColor("#ffffff"));
        // Both body views are made non-clickable, so taps on the text itself do not trigger the
        // view's own click handling.
        holder.mTextView.setClickable(false);
        holder.mTextViewNormal.setClickable(false);
        // Falls back to 16 when no "fontsizes" value is stored.
        tvSize = (Integer) SharedPreferenceManager.getSPValue(null, "fontsizes", 16);
        // The bubble width is capped at screen width minus 130dp. For example, on a 1080px screen
        // where 130dp converts to 390px, maxWidth is 690px. The quoted reply is then capped 12dp
        // narrower, 654px if 12dp is 36px.
        int maxWidth = XApplication.getScreenWidth() - SystemUtils.dipToPixel(context, 130);
        holder.mTextView.setMaxWidth(maxWidth);
        holder.mTextViewNormal.setMaxWidth(maxWidth);
        holder.mReplyContent.setMaxWidth(maxWidth - CommonUtils.dip2px(mContext,12));
        // Hides the generic content area and shows the text/voice container that receives the
        // inflated layout.
        commonViewHolder.mContentView.setVisibility(View.GONE);
        commonViewHolder.mTextVoiceView.setVisibility(View.VISIBLE);
        // Clears earlier children so a recycled holder ends up with exactly one inflated text
        // layout.
        holder.mTextVoiceView.removeAllViews();
        holder.mTextVoiceView.removeAllViewsInLayout();
        holder.mTextVoiceView.addView(view);
        // Applied after the views are bound, so every rebuilt holder picks up the current
        // preference.
        holder.mTextView.setTextSize(tvSize);
        holder.mTextViewNormal.setTextSize(tvSize);
    }

}
