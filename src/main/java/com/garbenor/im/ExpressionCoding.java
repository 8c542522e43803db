package com.garbenor.im;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.garbenor.gocom.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The expressions of the expression panel and their codings in message text: an expression is
 * sent as its coding, e.g. "[微笑]", and shown again as its picture wherever text is drawn. They
 * fill four pages of 26: the chat's panel (XChatEditView) puts its custom emotions from page 4 on.
 */
public class ExpressionCoding {

	private static final String[] CODINGS = {
			"[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]",
			"[害羞]", "[闭嘴]", "[睡]", "[大哭]", "[尴尬]", "[发怒]",
			"[调皮]", "[呲牙]", "[惊讶]", "[难过]", "[酷]", "[冷汗]",
			"[抓狂]", "[吐]", "[偷笑]", "[可爱]", "[白眼]", "[傲慢]",
			"[困]", "[再见]", "[饥饿]", "[惊恐]", "[流汗]", "[憨笑]",
			"[大兵]", "[奋斗]", "[咒骂]", "[疑问]", "[嘘]", "[晕]",
			"[折磨]", "[衰]", "[骷髅]", "[敲打]", "[擦汗]", "[抠鼻]",
			"[鼓掌]", "[糗大了]", "[坏笑]", "[左哼哼]", "[右哼哼]", "[哈欠]",
			"[鄙视]", "[委屈]", "[快哭了]", "[阴险]", "[亲亲]", "[吓]",
			"[可怜]", "[菜刀]", "[西瓜]", "[啤酒]", "[篮球]", "[乒乓]",
			"[咖啡]", "[饭]", "[猪头]", "[玫瑰]", "[凋谢]", "[示爱]",
			"[爱心]", "[心碎]", "[蛋糕]", "[闪电]", "[炸弹]", "[刀]",
			"[足球]", "[瓢虫]", "[便便]", "[月亮]", "[太阳]", "[礼物]",
			"[拥抱]", "[强]", "[弱]", "[握手]", "[胜利]", "[抱拳]",
			"[勾引]", "[拳头]", "[差劲]", "[爱你]", "[NO]", "[OK]",
			"[爱情]", "[飞吻]", "[跳跳]", "[发抖]", "[怄火]", "[转圈]",
			"[磕头]", "[回头]", "[跳绳]", "[挥手]", "[激动]", "[街舞]",
			"[献吻]", "[左太极]"
	};

	private static final int[] RES_IDS = {
			R.drawable.expression_1, R.drawable.expression_2, R.drawable.expression_3, R.drawable.expression_4, R.drawable.expression_5,
			R.drawable.expression_6, R.drawable.expression_7, R.drawable.expression_8, R.drawable.expression_9, R.drawable.expression_10,
			R.drawable.expression_11, R.drawable.expression_12, R.drawable.expression_13, R.drawable.expression_14, R.drawable.expression_15,
			R.drawable.expression_16, R.drawable.expression_17, R.drawable.expression_18, R.drawable.expression_19, R.drawable.expression_20,
			R.drawable.expression_21, R.drawable.expression_22, R.drawable.expression_23, R.drawable.expression_24, R.drawable.expression_25,
			R.drawable.expression_26, R.drawable.expression_27, R.drawable.expression_28, R.drawable.expression_29, R.drawable.expression_30,
			R.drawable.expression_31, R.drawable.expression_32, R.drawable.expression_33, R.drawable.expression_34, R.drawable.expression_35,
			R.drawable.expression_36, R.drawable.expression_37, R.drawable.expression_38, R.drawable.expression_39, R.drawable.expression_40,
			R.drawable.expression_41, R.drawable.expression_42, R.drawable.expression_43, R.drawable.expression_44, R.drawable.expression_45,
			R.drawable.expression_46, R.drawable.expression_47, R.drawable.expression_48, R.drawable.expression_49, R.drawable.expression_50,
			R.drawable.expression_51, R.drawable.expression_52, R.drawable.expression_53, R.drawable.expression_54, R.drawable.expression_55,
			R.drawable.expression_56, R.drawable.expression_57, R.drawable.expression_58, R.drawable.expression_59, R.drawable.expression_60,
			R.drawable.expression_61, R.drawable.expression_62, R.drawable.expression_63, R.drawable.expression_64, R.drawable.expression_65,
			R.drawable.expression_66, R.drawable.expression_67, R.drawable.expression_68, R.drawable.expression_69, R.drawable.expression_70,
			R.drawable.expression_71, R.drawable.expression_72, R.drawable.expression_73, R.drawable.expression_74, R.drawable.expression_75,
			R.drawable.expression_76, R.drawable.expression_77, R.drawable.expression_78, R.drawable.expression_79, R.drawable.expression_80,
			R.drawable.expression_81, R.drawable.expression_82, R.drawable.expression_83, R.drawable.expression_84, R.drawable.expression_85,
			R.drawable.expression_86, R.drawable.expression_87, R.drawable.expression_88, R.drawable.expression_89, R.drawable.expression_90,
			R.drawable.expression_91, R.drawable.expression_92, R.drawable.expression_93, R.drawable.expression_94, R.drawable.expression_95,
			R.drawable.expression_96, R.drawable.expression_97, R.drawable.expression_98, R.drawable.expression_99, R.drawable.expression_100,
			R.drawable.expression_101, R.drawable.expression_102, R.drawable.expression_103, R.drawable.expression_104
	};

	private static final Pattern PATTERN_CODING = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** The mark before a draft in the recent chat list. */
	private static final String MARK_DRAFT = "[草稿]";
	/** The mark before the headline message of a group in the recent chat list. */
	private static final String MARK_HEADLINE = "[群头条]";

	private static Map<String, Integer> sMapCodingToResId;

	/**
	 * The drawables of the expressions, in the order of the panel.
	 */
	public static int[] getExpressionResIds() {
		return RES_IDS;
	}

	/**
	 * The coding of an expression's drawable, or null.
	 */
	public static String getCodingByResId(int resId) {
		for (int i = 0; i < RES_IDS.length; i++) {
			if (RES_IDS[i] == resId) {
				return CODINGS[i];
			}
		}
		return null;
	}

	/**
	 * The text with each coding drawn as its expression at 70% of its size.
	 *
	 * @param verticalAlignment ImageSpan.ALIGN_BOTTOM or ALIGN_BASELINE
	 */
	public static SpannableStringBuilder spanMessage(Context context, String content, int verticalAlignment) {
		return spanMessage(context, content, 0.7f, verticalAlignment, false, false);
	}

	/**
	 * The text with each coding drawn as its expression.
	 *
	 * @param scale the expression's size against its drawable's
	 * @param verticalAlignment ImageSpan.ALIGN_BOTTOM or ALIGN_BASELINE
	 * @param bMarkTip the "somebody @ me" and group headline marks of a recent chat are drawn red
	 * @param bMarkDraft the draft mark of a recent chat is drawn red
	 */
	public static SpannableStringBuilder spanMessage(Context context, String content, float scale,
			int verticalAlignment, boolean bMarkTip, boolean bMarkDraft) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(content == null ? "" : content);
		Matcher matcher = PATTERN_CODING.matcher(ssb);
		while (matcher.find()) {
			Integer resId = getMapCodingToResId().get(matcher.group());
			if (resId != null) {
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * scale), (int) (d.getIntrinsicHeight() * scale));
				ssb.setSpan(new ImageSpan(d, verticalAlignment), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (bMarkTip) {
			markRed(ssb, context.getString(R.string.somebody_at_me));
			markRed(ssb, MARK_HEADLINE);
		}
		if (bMarkDraft) {
			markRed(ssb, MARK_DRAFT);
		}
		return ssb;
	}

	private static void markRed(SpannableStringBuilder ssb, String mark) {
		if (TextUtils.isEmpty(mark)) {
			return;
		}
		int nStart = ssb.toString().indexOf(mark);
		if (nStart >= 0) {
			ssb.setSpan(new ForegroundColorSpan(Color.RED), nStart, nStart + mark.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static synchronized Map<String, Integer> getMapCodingToResId() {
		if (sMapCodingToResId == null) {
			sMapCodingToResId = new HashMap<String, Integer>();
			for (int i = 0; i < CODINGS.length; i++) {
				sMapCodingToResId.put(CODINGS[i], RES_IDS[i]);
			}
		}
		return sMapCodingToResId;
	}
}
