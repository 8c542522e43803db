/*
 * A TextView that draws its own text one character at a time. It starts a new row at each newline
 * and whenever the next character would overflow a width taken from the display width minus
 * paddings and margins. The constructor reads size, color, padding and margin from attributes in a
 * custom namespace, with defaults, and sets up the Paint. onDraw measures each character, places
 * it on its row, and then sets the view's height to fit the rows it drew.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

public class MyTextView extends TextView {
	private String text;// 内容
	private float textSize;// 字体大小
	private int textColor;// 字体颜色
	private float paddingLeft;// 左填充
	private float paddingRight;// 右填充
	private float marginLeft;// 左边距
	private float marginRight;// 右边距
	private Context context;
	private final String namespace = "http://www.angellecho.com/";
	private Paint paint1 = new Paint();// 画笔
	private float textShowWidth;// 可以显示字的宽度

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		text = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");
		// 获取文字大小和颜色
		textSize = attrs.getAttributeIntValue(namespace, "textSize",
				SystemUtils.sp2px(context, 15.0F));
		textColor = attrs.getAttributeIntValue(namespace, "textColor", context
				.getResources().getColor(R.color.comment_content_text));

		// 获取padding
		paddingLeft = attrs.getAttributeIntValue(namespace, "paddingLeft", 0);
		paddingRight = attrs.getAttributeIntValue(namespace, "paddingRight", 0);

		marginLeft = attrs.getAttributeIntValue(namespace, "marginLeft",
				SystemUtils.dipToPixel(context, 60));

		// With no padding, the usable width is the display width minus both margins, e.g. 1080 -
		// 180 - 45 = 855 px if the margins resolve to 180 and 45 px.
		marginRight = attrs.getAttributeIntValue(namespace, "marginRight",
				SystemUtils.dipToPixel(context, 15));

		// 设置画笔
		paint1.setTextSize(textSize);
		paint1.setColor(textColor);
		paint1.setAntiAlias(true);

		// 计算可以显示字的宽度
		textShowWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - paddingLeft - paddingRight
				- marginLeft - marginRight;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		int row = 0;
		text = getText().toString();
		if (text != null) {
			char[] textCharArray = text.toCharArray();
			float drawedWidth = 0;
			for (int i = 0; i < textCharArray.length; i++) {
				float oneWidth = paint1.measureText(textCharArray, i, 1);
				// 处理换行符
				if (textCharArray[i] == '\n') {
					row += 1;
					drawedWidth = 0;
					continue;
				}
				// 处理文本自动换行
				if (textShowWidth - drawedWidth < oneWidth) {
					row += 1;
					drawedWidth = 0;
				}
				// 绘制文字
				canvas.drawText(textCharArray, i, 1, paddingLeft + drawedWidth,
						textSize * (row + 1), paint1);
				drawedWidth += oneWidth;
			}
			// The height gives each row one textSize plus 5 px overall, e.g. 3 rows at size 45
			// give 140 px.
			setHeight((row + 1) * (int) textSize
					+ 5);
		}
	}
}
