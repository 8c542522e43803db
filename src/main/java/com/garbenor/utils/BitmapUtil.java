package com.garbenor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

/**
 * 头像图片处理：圆形、圆角、按名字生成的默认头像。
 */
public class BitmapUtil {

	/**
	 * The square working copy that toRoundBitmap cut from its last non-square input. It is never
	 * shown itself, so a screen may recycle it when it is done with pictures.
	 */
	public static Bitmap bmp;

	/** Background colours of generated avatars; the user id picks one, so a user keeps his. */
	private static final int[] AVATAR_COLORS = {
			0xff5c9ded, 0xff52c7a8, 0xfff5a623, 0xffe8655e, 0xff8e7cc3, 0xff47b3d6, 0xff7fb65a
	};

	/**
	 * A round copy of the bitmap. A non-square bitmap is first cut to the centred square of its
	 * shorter side.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		Bitmap square = bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w != h) {
			int side = Math.min(w, h);
			bmp = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
			square = bmp;
		}
		int side = square.getWidth();
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect rect = new Rect(0, 0, side, side);
		canvas.drawBitmap(square, rect, rect, paint);
		return output;
	}

	/**
	 * A copy of the bitmap with rounded corners; the corner radius is a tenth of the shorter side.
	 */
	public static Bitmap toRoundRectBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);
		float radius = Math.min(w, h) / 10f;
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A size x size avatar for a user with no picture: a colour chosen by the user id, with the
	 * last two characters of the name (or of the id's part before "@" when there is no name) in
	 * white.
	 */
	public static Bitmap defaultAvatar(String userid, String username, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		String key = userid == null ? "" : userid;
		canvas.drawColor(AVATAR_COLORS[(key.hashCode() & 0x7fffffff) % AVATAR_COLORS.length]);

		String text = username;
		if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(userid)) {
			int at = userid.indexOf('@');
			text = at > 0 ? userid.substring(0, at) : userid;
		}
		if (!TextUtils.isEmpty(text)) {
			text = text.trim();
			if (text.length() > 2) {
				text = text.substring(text.length() - 2);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(size / 3f);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = paint.getFontMetrics();
			float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
			canvas.drawText(text, size / 2f, baseline, paint);
		}
		return output;
	}
}
