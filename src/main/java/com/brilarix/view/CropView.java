package com.brilarix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Shows the picture to crop through the image matrix its screen sets (moved and turned there),
 * and marks the square crop window over it: as wide as the display and vertically centred, the
 * part the screen cuts out. Outside the window the picture is dimmed.
 */
public class CropView extends ImageView {

	private final Paint mShadePaint = new Paint();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropView(Context context) {
		this(context, null);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mShadePaint.setColor(0x99000000);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// the same square the screen crops: display width wide, top at (height - width) / 2
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = dm.widthPixels;
		int top = (dm.heightPixels - size) / 2;
		int bottom = top + size;
		canvas.drawRect(0, 0, getWidth(), top, mShadePaint);
		canvas.drawRect(0, bottom, getWidth(), getHeight(), mShadePaint);
		canvas.drawRect(0, top, size, bottom, mFramePaint);
	}
}
