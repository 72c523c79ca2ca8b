package com.galveto.visualqiblah;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * A view that displays a GIF animation, given the resource ID of the animation.
 * Configurable parameters include freezesFrames.
 * 
 * 
 */
public class GifView extends View {

	private long m_MovieStart;
	private int m_CurrentAnimationTime;

	private Movie m_Movie;

	private int m_GifResource;
	private volatile boolean m_IsFreezesFrame;

	private int m_ScaledHeight;
	private int m_ScaledWidth;

	private float m_OffsetX;
	private float m_OffsetY;

	private float m_MovieResizeScale;

	private boolean m_IsVisible = true;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	private void postInvalidateIfVisible() {
		if (m_IsVisible) {
			postInvalidateOnAnimation();
		}
	}

	@SuppressLint("NewApi")
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Movie is drawn through a software layer because its drawing is not reliable under
		// hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Read attributes
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView,
				defStyle, R.style.Widget_GifView);

		// A gif of -1 means no resource was given, and in that case no Movie is decoded.
		m_GifResource = array.getResourceId(R.styleable.GifView_gif, -1);
		m_IsFreezesFrame = array.getBoolean(R.styleable.GifView_gifFreezesFrame, false);
		array.recycle();

		if (m_GifResource != -1)
		{
			try (InputStream gif = getResources().openRawResource(m_GifResource)) {
				m_Movie = Movie.decodeStream(gif);
			} catch (IOException e) {
				// the movie is already decoded; only the close failed
			}
		}

	}

	/**
	 * Draws the current animation frame, scaled and centered.
	 * 
	 * @param canvas
	 */
	private void drawFrame(Canvas canvas) {
		m_Movie.setTime(m_CurrentAnimationTime);

		canvas.save();
		canvas.scale(m_MovieResizeScale, m_MovieResizeScale);
		// The offsets are in screen pixels, but the canvas is already scaled, so they are divided
		// by the scale. For example, an offset of 30 at scale 1.5 becomes 20, which lands back at
		// 30 px on screen.
		m_Movie.draw(canvas, m_OffsetX / m_MovieResizeScale, m_OffsetY / m_MovieResizeScale);
		canvas.restore();
	}

	private void updateTime() {
		final long now = SystemClock.uptimeMillis();

		// Save the start time to play the GIF animation from beginning
		if (m_MovieStart == 0) { // first time
			m_MovieStart = now;
		}

		// Compute the relative time for the current animation
		int animationDuration = m_Movie.duration();
		if (animationDuration == 0) {
			// Guards against a zero duration, such as a single-frame GIF, so the modulo below
			// never divides by zero.
			animationDuration = 1000; // Default to 1 second
		}
		// The modulo loops the animation. For example, with a duration of 800 and 2100 ms elapsed,
		// frame time 500 is drawn.
		m_CurrentAnimationTime = (int) ((now - m_MovieStart) % animationDuration);
	}

	/**
	 * Gets the resource ID for the animation resource used by this view.
	 * 
	 * @return The animation resource ID, or -1 if there is no such resource.
	 */
	public int getGifResource() {
		return m_GifResource;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (m_Movie != null) {
			// When frozen, the current time is not advanced and no redraw is posted, so the last
			// computed frame stays on screen.
			if (!m_IsFreezesFrame) {
				updateTime();
				drawFrame(canvas);

				// Invalidate view to force onDraw callback
				postInvalidateIfVisible();
			} else { // Freeze frame on current frame
				drawFrame(canvas);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// If the movie is smaller than the view, center it
		m_OffsetX = (getWidth() - m_ScaledWidth) / 2f;
		m_OffsetY = (getHeight() - m_ScaledHeight) / 2f;

		m_IsVisible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth;
		int measureHeight;

		if (m_Movie != null) {
			final int movieWidth = m_Movie.width();
			final int movieHeight = m_Movie.height();

			// Adjust measured size to fill available 
			float horRatio = 1f;
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				// Possible exact value for width
				horRatio = (float) movieWidth / MeasureSpec.getSize(widthMeasureSpec);
			}

			float verRatio = 1f;
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				// Possible exact value for height
				verRatio = (float) movieHeight / MeasureSpec.getSize(heightMeasureSpec);
			}

			// The larger ratio fits the movie inside both bounds. For example, a 200x100 movie in
			// 400x400 gives ratios of 0.5 and 0.25, a scale of 2, and a 400x200 result.
			m_MovieResizeScale = 1f / Math.max(horRatio, verRatio);

			m_ScaledWidth = (int) (movieWidth * m_MovieResizeScale);
			m_ScaledHeight = (int) (movieHeight * m_MovieResizeScale);

			measureWidth = m_ScaledWidth;
			measureHeight = m_ScaledHeight;
		}
		else {
			measureWidth = getSuggestedMinimumWidth();
			measureHeight = getSuggestedMinimumHeight();
		}

		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	@SuppressLint("NewApi")
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);

		// The redraw loop runs only while visible; each visibility callback restarts it.
		m_IsVisible = screenState == View.SCREEN_STATE_ON;
		postInvalidateIfVisible();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onVisibilityChanged(View changedView, int visibility) {

		super.onVisibilityChanged(changedView, visibility);

		m_IsVisible = visibility == View.VISIBLE;
		postInvalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		m_IsVisible = visibility == View.VISIBLE;
		postInvalidateIfVisible();
	}

	/**
	 * Sets the resource ID for the animation resource used by this view.
	 * 
	 * @param resId
	 *            The animation resource ID.
	 */
	public void setGifResource(int resId) {
		m_GifResource = resId;
		try (InputStream gif = getResources().openRawResource(m_GifResource)) {
			m_Movie = Movie.decodeStream(gif);
		} catch (IOException e) {
			// the movie is already decoded; only the close failed
		}
		// Requests a new layout so that onMeasure recomputes the scale and size for the new movie.
		requestLayout();
	}


}
