package com.garbenor.view.macd;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView for markdown messages. A link written [title](url) is shown as its title; it and every
 * bare http(s), mailto: or tel: address become clickable and are reported to the listener: key
 * "link" with the match, title and url, key "normal" with the address alone.
 */
public class MacdTextView extends TextView {

	public interface OnElementClickListener {
		/**
		 * @param data the shown text
		 * @param key "link" or "normal"
		 * @param matchStrings the match and its groups
		 */
		public void onClick(View textView, String data, String key, String[] matchStrings);
	}

	private static final Pattern PATTERN_LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");
	private static final Pattern PATTERN_NORMAL = Pattern.compile("(?:https?://|mailto:|tel:)[^\\s\\[\\]()]+");

	private OnElementClickListener mOnElementClickListener;

	public MacdTextView(Context context) {
		super(context);
	}

	public MacdTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnElementClickListener(OnElementClickListener listener) {
		mOnElementClickListener = listener;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text == null || text.length() == 0) {
			super.setText(text, type);
			return;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Matcher m = PATTERN_LINK.matcher(ssb);
		int nFrom = 0;
		while (m.find(nFrom)) {
			String[] groups = new String[] { m.group(), m.group(1), m.group(2) };
			int nStart = m.start();
			ssb.replace(nStart, m.end(), groups[1]);
			int nEnd = nStart + groups[1].length();
			ssb.setSpan(new ElementSpan("link", groups), nStart, nEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			nFrom = nEnd;
			m = PATTERN_LINK.matcher(ssb);
		}
		m = PATTERN_NORMAL.matcher(ssb);
		while (m.find()) {
			if (ssb.getSpans(m.start(), m.end(), ElementSpan.class).length == 0) {
				ssb.setSpan(new ElementSpan("normal", new String[] { m.group() }), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		super.setText(ssb, BufferType.SPANNABLE);
		if (getMovementMethod() == null) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private class ElementSpan extends ClickableSpan {
		private final String mKey;
		private final String[] mMatchStrings;

		ElementSpan(String key, String[] matchStrings) {
			mKey = key;
			mMatchStrings = matchStrings;
		}

		@Override
		public void onClick(View widget) {
			if (mOnElementClickListener != null) {
				mOnElementClickListener.onClick(widget, getText().toString(), mKey, mMatchStrings);
			}
		}
	}
}
