/*
 * Renders messages of the enhance type as a card with a title, an optional description and image,
 * an optional key/value form, an optional status label, a detail strip and up to six action
 * buttons, all taken from fields of an XMessage. onCreateViewHolder supplies the holder type.
 * onSetViewHolder inflates the card layout into the holder's content view and caches every child
 * view. onUpdateView then fills those cached views for one message, so it relies on
 * onSetViewHolder having already bound them. Form rows and buttons come from JSON arrays in the
 * message's extension strings, decoded with Gson, and each button is tagged with its Btns entry
 * and with the whole message for click handling.
 */
package com.garbenor.im.messageviewprovider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.improtocol.Form;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles only XMessage.TYPE_ENHANCE. It registers itself as the click listener of every action
 * button, so it must be a View.OnClickListener for setOnClickListener(this) to compile.
 */
public class EnhanceMsgViewProvider extends CommonViewProvider {

	/**
	 * Used both to inflate the card layout and to load the card image; it is the same object as
	 * the listener passed to the constructor.
	 */
	private Context mContext;
	/**
	 * A scratch list that each onUpdateView call with buttons clears and refills. Between calls it
	 * holds only the ten buttons of the most recently updated holder.
	 */
	private List<View> buttonList = new ArrayList<View>();
	/**
	 * Each button-bearing update writes this before reading it in the same call. Because it is a
	 * field, one value is shared by every holder this provider updates.
	 */
	private boolean isHorizontalShow = true;
	
	/**
	 * The listener doubles as the Context, so it must be a Context subclass, typically the hosting
	 * Activity. Any other listener type fails with ClassCastException here at construction.
	 */
	public EnhanceMsgViewProvider(IMMessageViewProvider.OnViewClickListener l) {
		super(l);
		mContext = (Context) l;
	}

	@Override
	public boolean acceptHandle(XMessage msg) {
		// The type check is the only test, so every enhance message goes through this provider
		// whatever its extension strings contain.
		return msg.getType() == XMessage.TYPE_ENHANCE;
	}

	@Override
	protected void onUpdateView(CommonViewHolder vh, XMessage msg) {
		// The cast holds because onCreateViewHolder always returns an EnhanceMsgViewHolder.
		EnhanceMsgViewHolder lHolder = (EnhanceMsgViewHolder) vh;
		lHolder.titleView.setText(msg.getExtString2(1));
		// Each optional part sets visibility in both branches, so the result never depends on what
		// an earlier call left in the same holder.
		if(TextUtils.isEmpty(msg.getExtString2(2))){
			lHolder.descView.setVisibility(View.GONE);
		}else{
			lHolder.descView.setVisibility(View.VISIBLE);
			lHolder.descView.setText(msg.getExtString2(2));
		}

		// The image shows only when this URL is non-empty, and the URL is then handed to
		// displayEnhanceInfoImage together with the context and the target view.
		String imageUrl = msg.getPhotoDownloadUrl();
		if(TextUtils.isEmpty(imageUrl)){
			lHolder.imageView.setVisibility(View.GONE);
		}else{
			lHolder.imageView.setVisibility(View.VISIBLE);
			File file = new File(imageUrl);
			if(file.exists()){
				ApplicationPresenter.displayEnhanceInfoImage(mContext, imageUrl, lHolder.imageView);
			}else{
				ApplicationPresenter.displayEnhanceInfoImage(mContext, msg.getPhotoDownloadUrl(), lHolder.imageView);
			}
		}
		// The status label and its separator line are shown or hidden together, driven only by
		// whether getmStatus is empty.
		if(!TextUtils.isEmpty(msg.getmStatus())){
			lHolder.custom_bottom_lable.setVisibility(View.VISIBLE);
			lHolder.line_status.setVisibility(View.VISIBLE);
			lHolder.custom_bottom_lable.setText(""+msg.getmStatus());
		}else{
			lHolder.custom_bottom_lable.setVisibility(View.GONE);
			lHolder.line_status.setVisibility(View.GONE);
		}
		// One Gson instance serves both the form decode and the button decode below.
		Gson gson = new Gson();
		// The anonymous TypeToken keeps the List<Form> element type, which erasure would otherwise
		// lose. A null or empty extension string yields a null list, which hides the form.
		// Malformed JSON throws JsonSyntaxException, which is not caught here and leaves
		// onUpdateView.
		List<Form> formList = gson.fromJson(msg.getExtString2(3),
				new TypeToken<List<Form>>() {}.getType());
		if(formList != null && formList.size()>0){
			lHolder.formLayout.setVisibility(View.VISIBLE);
			int formCount= formList.size();
			// The entry count picks which of the five rows are visible. For example, three entries
			// show rows 1 to 3 and hide rows 4 and 5.
			switch (formCount) {
			case 1:
				lHolder.row_1.setVisibility(View.VISIBLE);
				lHolder.row_2.setVisibility(View.GONE);
				lHolder.row_3.setVisibility(View.GONE);
				lHolder.row_4.setVisibility(View.GONE);
				lHolder.row_5.setVisibility(View.GONE);
				// Keys get a full-width colon appended. The "" + value concatenation turns a null
				// value into the text "null" rather than failing.
				lHolder.row_1_key.setText(formList.get(0).getKey()+"：");
				lHolder.row_1_value.setText(""+formList.get(0).getValue());
				break;
			case 2:
				lHolder.row_1.setVisibility(View.VISIBLE);
				lHolder.row_2.setVisibility(View.VISIBLE);
				lHolder.row_3.setVisibility(View.GONE);
				lHolder.row_4.setVisibility(View.GONE);
				lHolder.row_5.setVisibility(View.GONE);
				lHolder.row_1_key.setText(formList.get(0).getKey()+"：");
				lHolder.row_1_value.setText(""+formList.get(0).getValue());
				lHolder.row_2_key.setText(formList.get(1).getKey()+"：");
				lHolder.row_2_value.setText(""+formList.get(1).getValue());
				break;
			case 3:
				lHolder.row_1.setVisibility(View.VISIBLE);
				lHolder.row_2.setVisibility(View.VISIBLE);
				lHolder.row_3.setVisibility(View.VISIBLE);
				lHolder.row_4.setVisibility(View.GONE);
				lHolder.row_5.setVisibility(View.GONE);
				lHolder.row_1_key.setText(formList.get(0).getKey()+"：");
				lHolder.row_1_value.setText(""+formList.get(0).getValue());
				lHolder.row_2_key.setText(formList.get(1).getKey()+"：");
				lHolder.row_2_value.setText(""+formList.get(1).getValue());
				lHolder.row_3_key.setText(formList.get(2).getKey()+"：");
				lHolder.row_3_value.setText(""+formList.get(2).getValue());
				break;
			case 4:
				lHolder.row_1.setVisibility(View.VISIBLE);
				lHolder.row_2.setVisibility(View.VISIBLE);
				lHolder.row_3.setVisibility(View.VISIBLE);
				lHolder.row_4.setVisibility(View.VISIBLE);
				lHolder.row_5.setVisibility(View.GONE);
				lHolder.row_1_key.setText(formList.get(0).getKey()+"：");
				lHolder.row_1_value.setText(""+formList.get(0).getValue());
				lHolder.row_2_key.setText(formList.get(1).getKey()+"：");
				lHolder.row_2_value.setText(""+formList.get(1).getValue());
				lHolder.row_3_key.setText(formList.get(2).getKey()+"：");
				lHolder.row_3_value.setText(""+formList.get(2).getValue());
				lHolder.row_4_key.setText(formList.get(3).getKey()+"：");
				lHolder.row_4_value.setText(""+formList.get(3).getValue());
				break;
			// Five or more entries land here: rows 1, 2, 3 and 5 are shown and row 4 is hidden.
			// Only the first three entries are written, because row 5 has no key or value views in
			// the holder. With seven entries, entries 4 to 7 are not displayed.
			default:
				lHolder.row_1.setVisibility(View.VISIBLE);
				lHolder.row_2.setVisibility(View.VISIBLE);
				lHolder.row_3.setVisibility(View.VISIBLE);
				lHolder.row_4.setVisibility(View.GONE);
				lHolder.row_5.setVisibility(View.VISIBLE);
				lHolder.row_1_key.setText(formList.get(0).getKey()+"：");
				lHolder.row_1_value.setText(""+formList.get(0).getValue());
				lHolder.row_2_key.setText(formList.get(1).getKey()+"：");
				lHolder.row_2_value.setText(""+formList.get(1).getValue());
				lHolder.row_3_key.setText(formList.get(2).getKey()+"：");
				lHolder.row_3_value.setText(""+formList.get(2).getValue());
				break;
			}
		} else {
			// An absent, empty or JSON-null form array hides the whole form block, so the row
			// views keep whatever they held before.
			lHolder.formLayout.setVisibility(View.GONE);
		}
		// The detail strip and the grey line above it appear only when the message has a non-empty
		// Android URL. No click handling for the strip is set in this method.
		if(TextUtils.isEmpty(msg.getAndroidUrl())) {
			lHolder.gray_line.setVisibility(View.GONE);
			lHolder.detail_info.setVisibility(View.GONE);
		} else {
			lHolder.gray_line.setVisibility(View.VISIBLE);
			lHolder.detail_info.setVisibility(View.VISIBLE);
		}

		// Decoded the same way as the form. A null or empty string gives null and drops into the
		// no-button branch at the end.
		List<Btns> btnList= gson.fromJson(msg.getExtString2(4),
				new TypeToken<List<Btns>>() {}.getType());

		if(btnList != null && btnList.size()>0){
			// An extension string equal to "1" selects the vertical column. Any other value,
			// including null, selects the horizontal row along with its top separator line.
			if("1".equals(msg.getExtString2(5))) {
				lHolder.vertical_btns.setVisibility(View.VISIBLE);
				lHolder.horizontal_btns.setVisibility(View.GONE);
				lHolder.line.setVisibility(View.GONE);
				isHorizontalShow = false;
			} else {
				lHolder.horizontal_btns.setVisibility(View.VISIBLE);
				lHolder.vertical_btns.setVisibility(View.GONE);
				lHolder.line.setVisibility(View.VISIBLE);
				isHorizontalShow = true;
			}

			// Past the emptiness check, the count is at least 1.
			int btnCount = btnList.size();
			// Capped at six because the vertical column has six button slots. For example, nine
			// entries show only the first six.
			if(btnCount > 6) {
				btnCount = 6;
			}

			// After the cap, the count is always between 1 and 6, so every value has a case and no
			// default is needed.
			switch (btnCount) {
				case 1:
					// The horizontal row has four slots and three separators, and the separators
					// shown are those between visible neighbours, so n buttons show n − 1 lines.
					// The vertical column follows the same rule with six slots and five
					// separators.
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.GONE);
						lHolder.horizontal_btn3.setVisibility(View.GONE);
						lHolder.horizontal_btn4.setVisibility(View.GONE);
						lHolder.horizontal_line12.setVisibility(View.GONE);
						lHolder.horizontal_line23.setVisibility(View.GONE);
						lHolder.horizontal_line34.setVisibility(View.GONE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						// The tag key is the button's own view id, which is an app resource id as
						// View.setTag(int, Object) requires, and the value is the Btns entry
						// behind that button.
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(),btnList.get(0));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.GONE);
						lHolder.vertical_btn3.setVisibility(View.GONE);
						lHolder.vertical_btn4.setVisibility(View.GONE);
						lHolder.vertical_btn5.setVisibility(View.GONE);
						lHolder.vertical_btn6.setVisibility(View.GONE);
						lHolder.vertical_line12.setVisibility(View.GONE);
						lHolder.vertical_line23.setVisibility(View.GONE);
						lHolder.vertical_line34.setVisibility(View.GONE);
						lHolder.vertical_line45.setVisibility(View.GONE);
						lHolder.vertical_line56.setVisibility(View.GONE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(),btnList.get(0));
					}
					break;
				case 2:
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn3.setVisibility(View.GONE);
						lHolder.horizontal_btn4.setVisibility(View.GONE);
						lHolder.horizontal_line12.setVisibility(View.VISIBLE);
						lHolder.horizontal_line23.setVisibility(View.GONE);
						lHolder.horizontal_line34.setVisibility(View.GONE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						lHolder.horizontal_btn2.setText(btnList.get(1).getName());
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(), btnList.get(0));
						lHolder.horizontal_btn2.setTag(lHolder.horizontal_btn2.getId(), btnList.get(1));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.VISIBLE);
						lHolder.vertical_btn3.setVisibility(View.GONE);
						lHolder.vertical_btn4.setVisibility(View.GONE);
						lHolder.vertical_btn5.setVisibility(View.GONE);
						lHolder.vertical_btn6.setVisibility(View.GONE);
						lHolder.vertical_line12.setVisibility(View.VISIBLE);
						lHolder.vertical_line23.setVisibility(View.GONE);
						lHolder.vertical_line34.setVisibility(View.GONE);
						lHolder.vertical_line45.setVisibility(View.GONE);
						lHolder.vertical_line56.setVisibility(View.GONE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn2.setText(btnList.get(1).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(), btnList.get(0));
						lHolder.vertical_btn2.setTag(lHolder.vertical_btn2.getId(), btnList.get(1));
					}
					break;
				case 3:
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn3.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn4.setVisibility(View.GONE);
						lHolder.horizontal_line12.setVisibility(View.VISIBLE);
						lHolder.horizontal_line23.setVisibility(View.VISIBLE);
						lHolder.horizontal_line34.setVisibility(View.GONE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						lHolder.horizontal_btn2.setText(btnList.get(1).getName());
						lHolder.horizontal_btn3.setText(btnList.get(2).getName());
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(), btnList.get(0));
						lHolder.horizontal_btn2.setTag(lHolder.horizontal_btn2.getId(), btnList.get(1));
						lHolder.horizontal_btn3.setTag(lHolder.horizontal_btn3.getId(), btnList.get(2));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.VISIBLE);
						lHolder.vertical_btn3.setVisibility(View.VISIBLE);
						lHolder.vertical_btn4.setVisibility(View.GONE);
						lHolder.vertical_btn5.setVisibility(View.GONE);
						lHolder.vertical_btn6.setVisibility(View.GONE);
						lHolder.vertical_line12.setVisibility(View.VISIBLE);
						lHolder.vertical_line23.setVisibility(View.VISIBLE);
						lHolder.vertical_line34.setVisibility(View.GONE);
						lHolder.vertical_line45.setVisibility(View.GONE);
						lHolder.vertical_line56.setVisibility(View.GONE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn2.setText(btnList.get(1).getName());
						lHolder.vertical_btn3.setText(btnList.get(2).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(), btnList.get(0));
						lHolder.vertical_btn2.setTag(lHolder.vertical_btn2.getId(), btnList.get(1));
						lHolder.vertical_btn3.setTag(lHolder.vertical_btn3.getId(), btnList.get(2));
					}
					break;
				case 4:
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn3.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn4.setVisibility(View.VISIBLE);
						lHolder.horizontal_line12.setVisibility(View.VISIBLE);
						lHolder.horizontal_line23.setVisibility(View.VISIBLE);
						lHolder.horizontal_line34.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						lHolder.horizontal_btn2.setText(btnList.get(1).getName());
						lHolder.horizontal_btn3.setText(btnList.get(2).getName());
						lHolder.horizontal_btn4.setText(btnList.get(3).getName());
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(), btnList.get(0));
						lHolder.horizontal_btn2.setTag(lHolder.horizontal_btn2.getId(), btnList.get(1));
						lHolder.horizontal_btn3.setTag(lHolder.horizontal_btn3.getId(), btnList.get(2));
						lHolder.horizontal_btn4.setTag(lHolder.horizontal_btn4.getId(), btnList.get(3));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.VISIBLE);
						lHolder.vertical_btn3.setVisibility(View.VISIBLE);
						lHolder.vertical_btn4.setVisibility(View.VISIBLE);
						lHolder.vertical_btn5.setVisibility(View.GONE);
						lHolder.vertical_btn6.setVisibility(View.GONE);
						lHolder.vertical_line12.setVisibility(View.VISIBLE);
						lHolder.vertical_line23.setVisibility(View.VISIBLE);
						lHolder.vertical_line34.setVisibility(View.VISIBLE);
						lHolder.vertical_line45.setVisibility(View.GONE);
						lHolder.vertical_line56.setVisibility(View.GONE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn2.setText(btnList.get(1).getName());
						lHolder.vertical_btn3.setText(btnList.get(2).getName());
						lHolder.vertical_btn4.setText(btnList.get(3).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(), btnList.get(0));
						lHolder.vertical_btn2.setTag(lHolder.vertical_btn2.getId(), btnList.get(1));
						lHolder.vertical_btn3.setTag(lHolder.vertical_btn3.getId(), btnList.get(2));
						lHolder.vertical_btn4.setTag(lHolder.vertical_btn4.getId(), btnList.get(3));
					}
					break;
				// With five buttons, the horizontal row still shows only four. The fifth entry is
				// displayed only in the vertical layout.
				case 5:
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn3.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn4.setVisibility(View.VISIBLE);
						lHolder.horizontal_line12.setVisibility(View.VISIBLE);
						lHolder.horizontal_line23.setVisibility(View.VISIBLE);
						lHolder.horizontal_line34.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						lHolder.horizontal_btn2.setText(btnList.get(1).getName());
						lHolder.horizontal_btn3.setText(btnList.get(2).getName());
						lHolder.horizontal_btn4.setText(btnList.get(3).getName());
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(), btnList.get(0));
						lHolder.horizontal_btn2.setTag(lHolder.horizontal_btn2.getId(), btnList.get(1));
						lHolder.horizontal_btn3.setTag(lHolder.horizontal_btn3.getId(), btnList.get(2));
						lHolder.horizontal_btn4.setTag(lHolder.horizontal_btn4.getId(), btnList.get(3));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.VISIBLE);
						lHolder.vertical_btn3.setVisibility(View.VISIBLE);
						lHolder.vertical_btn4.setVisibility(View.VISIBLE);
						lHolder.vertical_btn5.setVisibility(View.VISIBLE);
						lHolder.vertical_btn6.setVisibility(View.GONE);
						lHolder.vertical_line12.setVisibility(View.VISIBLE);
						lHolder.vertical_line23.setVisibility(View.VISIBLE);
						lHolder.vertical_line34.setVisibility(View.VISIBLE);
						lHolder.vertical_line45.setVisibility(View.VISIBLE);
						lHolder.vertical_line56.setVisibility(View.GONE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn2.setText(btnList.get(1).getName());
						lHolder.vertical_btn3.setText(btnList.get(2).getName());
						lHolder.vertical_btn4.setText(btnList.get(3).getName());
						lHolder.vertical_btn5.setText(btnList.get(4).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(), btnList.get(0));
						lHolder.vertical_btn2.setTag(lHolder.vertical_btn2.getId(), btnList.get(1));
						lHolder.vertical_btn3.setTag(lHolder.vertical_btn3.getId(), btnList.get(2));
						lHolder.vertical_btn4.setTag(lHolder.vertical_btn4.getId(), btnList.get(3));
						lHolder.vertical_btn5.setTag(lHolder.vertical_btn5.getId(), btnList.get(4));
					}
					break;
				// Same split as five: horizontal shows entries 1 to 4, and vertical shows all six
				// with five separators.
				case 6:
					if(isHorizontalShow) {
						lHolder.horizontal_btn1.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn2.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn3.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn4.setVisibility(View.VISIBLE);
						lHolder.horizontal_line12.setVisibility(View.VISIBLE);
						lHolder.horizontal_line23.setVisibility(View.VISIBLE);
						lHolder.horizontal_line34.setVisibility(View.VISIBLE);
						lHolder.horizontal_btn1.setText(btnList.get(0).getName());
						lHolder.horizontal_btn2.setText(btnList.get(1).getName());
						lHolder.horizontal_btn3.setText(btnList.get(2).getName());
						lHolder.horizontal_btn4.setText(btnList.get(3).getName());
						lHolder.horizontal_btn1.setTag(lHolder.horizontal_btn1.getId(), btnList.get(0));
						lHolder.horizontal_btn2.setTag(lHolder.horizontal_btn2.getId(), btnList.get(1));
						lHolder.horizontal_btn3.setTag(lHolder.horizontal_btn3.getId(), btnList.get(2));
						lHolder.horizontal_btn4.setTag(lHolder.horizontal_btn4.getId(), btnList.get(3));
					} else {
						lHolder.vertical_btn1.setVisibility(View.VISIBLE);
						lHolder.vertical_btn2.setVisibility(View.VISIBLE);
						lHolder.vertical_btn3.setVisibility(View.VISIBLE);
						lHolder.vertical_btn4.setVisibility(View.VISIBLE);
						lHolder.vertical_btn5.setVisibility(View.VISIBLE);
						lHolder.vertical_btn6.setVisibility(View.VISIBLE);
						lHolder.vertical_line12.setVisibility(View.VISIBLE);
						lHolder.vertical_line23.setVisibility(View.VISIBLE);
						lHolder.vertical_line34.setVisibility(View.VISIBLE);
						lHolder.vertical_line45.setVisibility(View.VISIBLE);
						lHolder.vertical_line56.setVisibility(View.VISIBLE);
						lHolder.vertical_btn1.setText(btnList.get(0).getName());
						lHolder.vertical_btn2.setText(btnList.get(1).getName());
						lHolder.vertical_btn3.setText(btnList.get(2).getName());
						lHolder.vertical_btn4.setText(btnList.get(3).getName());
						lHolder.vertical_btn5.setText(btnList.get(4).getName());
						lHolder.vertical_btn6.setText(btnList.get(5).getName());
						lHolder.vertical_btn1.setTag(lHolder.vertical_btn1.getId(), btnList.get(0));
						lHolder.vertical_btn2.setTag(lHolder.vertical_btn2.getId(), btnList.get(1));
						lHolder.vertical_btn3.setTag(lHolder.vertical_btn3.getId(), btnList.get(2));
						lHolder.vertical_btn4.setTag(lHolder.vertical_btn4.getId(), btnList.get(3));
						lHolder.vertical_btn5.setTag(lHolder.vertical_btn5.getId(), btnList.get(4));
						lHolder.vertical_btn6.setTag(lHolder.vertical_btn6.getId(), btnList.get(5));
					}
					break;
			}

			// only this holder's buttons get the current message
			buttonList.clear();
			// All ten buttons are collected, including hidden ones and those of the orientation
			// not in use, so every one receives the message tag and the listener below.
			buttonList.add(lHolder.horizontal_btn1);
			buttonList.add(lHolder.horizontal_btn2);
			buttonList.add(lHolder.horizontal_btn3);
			buttonList.add(lHolder.horizontal_btn4);
			buttonList.add(lHolder.vertical_btn1);
			buttonList.add(lHolder.vertical_btn2);
			buttonList.add(lHolder.vertical_btn3);
			buttonList.add(lHolder.vertical_btn4);
			buttonList.add(lHolder.vertical_btn5);
			buttonList.add(lHolder.vertical_btn6);

			for(int i = 0; i < buttonList.size(); i++) {
				// The message is stored under a string resource id used as the tag key, beside the
				// per-button Btns tag, so a click reaching this provider can recover both the
				// button entry and the message.
				buttonList.get(i).setTag(R.string.status_msg_tag,msg);
				buttonList.get(i).setOnClickListener(this);
			}

		} else {
			// With no buttons, both containers and the top separator are hidden, and no tags or
			// listeners are touched.
			lHolder.horizontal_btns.setVisibility(View.GONE);
			lHolder.vertical_btns.setVisibility(View.GONE);
			lHolder.line.setVisibility(View.GONE);
		}
	}

	@Override
	protected CommonViewHolder onCreateViewHolder() {
		// Holders made here are what onSetViewHolder and onUpdateView cast back to
		// EnhanceMsgViewHolder.
		return new EnhanceMsgViewHolder();
	}

	@Override
	protected void onSetViewHolder(View view, CommonViewHolder holder) {
		// The superclass runs before any enhance-specific view is bound or added.
		super.onSetViewHolder(view, holder);
		// Passing a null root means the layout params on the XML root are not applied at
		// inflation. The view is attached to the content view at the end of this method.
		View v = LayoutInflater.from(mContext).inflate(R.layout.message_business_enhance, null);
		EnhanceMsgViewHolder lHolder = (EnhanceMsgViewHolder) holder;

		lHolder.titleView = (TextView) v.findViewById(R.id.title_textview);
		lHolder.imageView = (ImageView) v.findViewById(R.id.imageview);
		lHolder.descView = (TextView) v.findViewById(R.id.description_textview);

		lHolder.formLayout = (LinearLayout) v.findViewById(R.id.form);
		lHolder.row_1 = (LinearLayout)v.findViewById(R.id.row_1);
		lHolder.row_1_key= (TextView)v.findViewById(R.id.row_1_key);
		lHolder.row_1_value = (TextView)v.findViewById(R.id.row_1_value);
		lHolder.row_2 = (LinearLayout)v.findViewById(R.id.row_2);
		lHolder.row_2_key= (TextView)v.findViewById(R.id.row_2_key);
		lHolder.row_2_value = (TextView)v.findViewById(R.id.row_2_value);
		lHolder.row_3 = (LinearLayout)v.findViewById(R.id.row_3);
		lHolder.row_3_key= (TextView)v.findViewById(R.id.row_3_key);
		lHolder.row_3_value = (TextView)v.findViewById(R.id.row_3_value);
		lHolder.row_4 = (LinearLayout)v.findViewById(R.id.row_4);
		lHolder.row_4_key= (TextView)v.findViewById(R.id.row_4_key);
		lHolder.row_4_value = (TextView)v.findViewById(R.id.row_4_value);
		lHolder.row_5 = (LinearLayout)v.findViewById(R.id.row_5);
		lHolder.custom_bottom_lable  = (TextView)v.findViewById(R.id.custom_bottom_lable);
		// gray_line is bound to the view with id line, which sits above the detail strip. The
		// holder's separate line field is bound to horizontal_line further down.
		lHolder.gray_line = v.findViewById(R.id.line);
		lHolder.detail_info = (RelativeLayout)v.findViewById(R.id.detail_info);

		lHolder.horizontal_btns = (LinearLayout) v.findViewById(R.id.horizontal_btns);
		lHolder.vertical_btns = (LinearLayout)v.findViewById(R.id.vertical_btns);

		lHolder.horizontal_btn1 = (Button) v.findViewById(R.id.horizontal_btn1);
		lHolder.horizontal_btn2 = (Button) v.findViewById(R.id.horizontal_btn2);
		lHolder.horizontal_btn3 = (Button) v.findViewById(R.id.horizontal_btn3);
		lHolder.horizontal_btn4 = (Button) v.findViewById(R.id.horizontal_btn4);

		lHolder.vertical_btn1 = (Button) v.findViewById(R.id.vertical_btn1);
		lHolder.vertical_btn2 = (Button) v.findViewById(R.id.vertical_btn2);
		lHolder.vertical_btn3 = (Button) v.findViewById(R.id.vertical_btn3);
		lHolder.vertical_btn4 = (Button) v.findViewById(R.id.vertical_btn4);
		lHolder.vertical_btn5 = (Button) v.findViewById(R.id.vertical_btn5);
		lHolder.vertical_btn6 = (Button) v.findViewById(R.id.vertical_btn6);

		// This is the separator shown only above the horizontal button row.
		lHolder.line = v.findViewById(R.id.horizontal_line);
		lHolder.horizontal_line12 = v.findViewById(R.id.horizontal_line_12);
		lHolder.horizontal_line23 = v.findViewById(R.id.horizontal_line_23);
		lHolder.horizontal_line34 = v.findViewById(R.id.horizontal_line_34);

		lHolder.vertical_line12 = v.findViewById(R.id.vertical_line12);
		lHolder.vertical_line23 = v.findViewById(R.id.vertical_line23);
		lHolder.vertical_line34 = v.findViewById(R.id.vertical_line34);
		lHolder.vertical_line45 = v.findViewById(R.id.vertical_line45);
		lHolder.vertical_line56 = v.findViewById(R.id.vertical_line56);

		// The separator toggled together with the status label.
		lHolder.line_status = v.findViewById(R.id.line_status);
		// The card background goes on the holder's content view before the inflated card is added
		// as its child.
		lHolder.mContentView.setBackgroundResource(R.drawable.shape_corner_bg);
		lHolder.mContentView.addView(v);
	}

	/**
	 * Caches every view of the card so onUpdateView reaches them through fields instead of looking
	 * them up on each update.
	 */
	protected static class EnhanceMsgViewHolder extends CommonViewHolder {

		public TextView titleView;
		public TextView descView;
		public ImageView imageView;

		/**
		 * formLayout wraps the five form rows. Rows 1 to 4 each have key and value text views.
		 */
		public LinearLayout formLayout;
		public LinearLayout row_1;
		public LinearLayout row_2;
		public LinearLayout row_3;
		public LinearLayout row_4;
		/**
		 * Row 5 only has its visibility toggled. It has no text fields, and it is shown only in
		 * the case of five or more form entries.
		 */
		public LinearLayout row_5;
		public TextView row_1_key;
		public TextView row_1_value;
		public TextView row_2_key;
		public TextView row_2_value;
		public TextView row_3_key;
		public TextView row_3_value;
		public TextView row_4_key;
		public TextView row_4_value;
		public TextView custom_bottom_lable;

		/**
		 * The grey line and detail_info are always shown or hidden as a pair.
		 */
		public View gray_line;
		public RelativeLayout detail_info;

		/**
		 * Only one of these two containers is visible at a time, chosen by the fifth extension
		 * string.
		 */
		public LinearLayout horizontal_btns;
		public LinearLayout vertical_btns;
		public Button horizontal_btn1;
		public Button horizontal_btn2;
		public Button horizontal_btn3;
		public Button horizontal_btn4;

		public Button vertical_btn1;
		public Button vertical_btn2;
		public Button vertical_btn3;
		public Button vertical_btn4;
		public Button vertical_btn5;
		public Button vertical_btn6;

		/**
		 * The separator above the horizontal button row. The numbered horizontal and vertical
		 * views are the lines between neighbouring buttons.
		 */
		public View line;
		public View horizontal_line12;
		public View horizontal_line23;
		public View horizontal_line34;

		public View vertical_line12;
		public View vertical_line23;
		public View vertical_line34;
		public View vertical_line45;
		public View vertical_line56;

		/**
		 * The separator shown and hidden together with custom_bottom_lable.
		 */
		public View line_status;
	}
}
