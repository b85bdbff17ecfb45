package com.brilarix.view.GifView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a file or a resource, fitted into the view and centred. android.graphics.Movie
 * decodes it; the view then redraws frame after frame until the GIF's time has run out, once, or
 * over and over after setLoopAnimation. Where Movie can't read it, the first frame is shown still.
 */
public class GifView extends View implements GifAction, GifReDraw {
	private static final String TAG = GifView.class.getSimpleName();

	// time between redraws, about 30 a second
	private static final int FRAME_DELAY = 33;

	private Movie mMovie;
	// the first frame alone, when Movie could not decode the picture
	private Bitmap mFirstFrame;
	private boolean mLoop = false;
	// when the running pass began, in uptime millis
	private long mPassStart;

	private final Runnable mFrameRunnable = new Runnable() {
		@Override
		public void run() {
			int delay = reDraw();
			if (delay >= 0) {
				postDelayed(this, delay);
			}
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the GIF stored in the file at filePath.
	 */
	public void setGifImage(String filePath) {
		try {
			decode(new FileInputStream(filePath));
		} catch (IOException e) {
			Log.w(TAG, "setGifImage " + filePath, e);
			parseReturn(RETURN_ERROR);
		}
	}

	/**
	 * Shows the GIF held by the resource resId (a drawable or raw file).
	 */
	public void setGifImage(int resId) {
		decode(getResources().openRawResource(resId));
	}

	/**
	 * Plays the GIF over and over, rather than once.
	 */
	public void setLoopAnimation() {
		mLoop = true;
	}

	/**
	 * Stops playing and lets the GIF go; the view then shows nothing.
	 */
	public void destroy() {
		removeCallbacks(mFrameRunnable);
		mMovie = null;
		mFirstFrame = null;
		invalidate();
	}

	private void decode(InputStream in) {
		removeCallbacks(mFrameRunnable);
		mMovie = null;
		mFirstFrame = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			mMovie = Movie.decodeByteArray(data, 0, data.length);
			if (mMovie == null) {
				mFirstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (IOException e) {
			Log.w(TAG, "decode", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		parseReturn(mMovie != null ? RETURN_FINISH : mFirstFrame != null ? RETURN_FIRST : RETURN_ERROR);
	}

	@Override
	public void parseReturn(int ret) {
		switch (ret) {
		case RETURN_FINISH:
			// decoded: size the view to it and play from the first frame
			requestLayout();
			mPassStart = SystemClock.uptimeMillis();
			post(mFrameRunnable);
			break;
		case RETURN_FIRST:
			// only the first frame could be read: it stays
			requestLayout();
			invalidate();
			break;
		case RETURN_ERROR:
			Log.w(TAG, "not a GIF that can be shown");
			requestLayout();
			invalidate();
			break;
		}
	}

	@Override
	public void loopEnd() {
		if (mLoop) {
			mPassStart = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Moves the GIF on to the time now and draws it.
	 * @return millis until the next redraw, or -1 when it has come to its end
	 */
	@Override
	public int reDraw() {
		if (mMovie == null) {
			return -1;
		}
		int duration = mMovie.duration();
		// a still GIF
		if (duration <= 0) {
			mMovie.setTime(0);
			invalidate();
			return -1;
		}
		if (SystemClock.uptimeMillis() - mPassStart >= duration) {
			loopEnd();
			if (!mLoop) {
				mMovie.setTime(duration);
				invalidate();
				return -1;
			}
		}
		mMovie.setTime((int) (SystemClock.uptimeMillis() - mPassStart));
		invalidate();
		return FRAME_DELAY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		if (mMovie != null) {
			w += mMovie.width();
			h += mMovie.height();
		} else if (mFirstFrame != null) {
			w += mFirstFrame.getWidth();
			h += mFirstFrame.getHeight();
		}
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Movie movie = mMovie;
		Bitmap frame = mFirstFrame;
		int width = movie != null ? movie.width() : frame != null ? frame.getWidth() : 0;
		int height = movie != null ? movie.height() : frame != null ? frame.getHeight() : 0;
		if (width <= 0 || height <= 0) {
			return;
		}
		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availH = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min((float) availW / width, (float) availH / height);
		canvas.save();
		canvas.translate(getPaddingLeft() + (availW - width * scale) / 2,
				getPaddingTop() + (availH - height * scale) / 2);
		canvas.scale(scale, scale);
		if (movie != null) {
			movie.draw(canvas, 0, 0);
		} else {
			canvas.drawBitmap(frame, 0, 0, null);
		}
		canvas.restore();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mMovie != null) {
			removeCallbacks(mFrameRunnable);
			post(mFrameRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mFrameRunnable);
	}
}
