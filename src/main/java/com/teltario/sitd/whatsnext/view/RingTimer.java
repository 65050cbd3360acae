package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.sitd.whatsnext.R;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

/**
 * A view representing a simple ring timer. It displays a ring and a
 * countdown arc that shows the time remaining till the base time.
 */
public class RingTimer extends View {

	/**
	 * mColorWheelRectangle is the bounding box used to draw the ring of the timer
	 */
	private RectF mColorWheelRectangle = new RectF();
	/**
	 * mColorCenterHaloRectangle is the bounding box used to draw the inner
	 * circle of the timer
	 */
	private RectF mColorCenterHaloRectangle = new RectF();
	/**
	 * mClockBitmap is the bitmap of the inner clock icon
	 */
	WeakReference<Bitmap> mClockBitmap;
	/**
	 * mPaint is the Paint object used to draw the icons
	 */
	Paint mPaint;
	/**
	 * mColorWheelPaint is the Paint object used to fill in the ring stroke
	 */
	private Paint mColorWheelPaint;
	/**
	 * mArcColor is the paint of the countdown arc, set up the same way as
	 * mColorWheelPaint but with the progress color
	 */
	private Paint mArcColor;
	/**
	 * mTranslationOffset is how much the timer will be offset by
	 */
	private float mTranslationOffset;
	/**
	 * mColorWheelRadius is used to know how big the radius of the ring is
	 */
	private float mColorWheelRadius;

	/**
	 * mRingWidth sets the width of the ring
	 */
	private int mRingWidth;
	/**
	 * mPointerRadius sets the amount of padding the ring will have around the
	 * inner circle
	 */
	private int mPointerRadius;

	/**
	 * countDownBase is the target time, it is read in order to calculate how
	 * much time is left
	 */
	private long countDownBase = DateTime.now().plusHours(1).getMillis();
	/**
	 * start_arc is used to keep track of where the countdown arc is set, it is
	 * only drawn when between 0 and 360
	 */
	private float start_arc = (int) (360f * (1.0f - (Math.abs(countDownBase
			- DateTime.now().getMillis()) / (600f * 1000f))));

	/**
	 * This is the color of the countdown arc
	 */
	private int ring_progress_color;
	/**
	 * This is the color of the outer rim of the timer
	 */
	private int ring_background_color;

	/**
	 * This is the constructor, just calls the init function that is actually doing the work
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public RingTimer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * This is the constructor, just calls the init function that is actually doing the work
	 * @param context
	 * @param attrs
	 */
	public RingTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	/**
	 * This is the constructor, calls the init function that is actually doing work
	 * @param context
	 */
	public RingTimer(Context context) {
		super(context);
		init(null, 0);
	}

	/**
	 * attrs is null when the one-argument constructor is used. obtainStyledAttributes then yields
	 * only defaults.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.RingTimer, defStyle, 0);

		// Attributes must be read before the paints are built, because the paints use the width
		// and colors.
		initAttributes(a);

		// The TypedArray must not be used after it is recycled.
		a.recycle();

		// Set up a new paint object that draws the ring of the
		// timer, this is essentially a wide stroke that is just a ring
		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setColor(ring_background_color);
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(mRingWidth);

		// Set up a new paint object that draws the countdown arc
		// over the static counter ring
		mArcColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcColor.setColor(ring_progress_color);
		mArcColor.setStyle(Paint.Style.STROKE);
		// Both paints share the ring width, so the arc covers the ring exactly.
		mArcColor.setStrokeWidth(mRingWidth);

		invalidate();
	}

	/**
	 * This method will set out timer to look a specific way. Allows us to change
	 * the width of the ring, the pointer radius and the ring colors.
	 * 
	 * @param a the TypedArray defined in the XML file
	 */
	private void initAttributes(TypedArray a) {
		// The attributes are read by index: 0 is ring width, 1 is pointer radius, 2 is background
		// color and 3 is progress color. The dimension defaults are truncated to int pixels.
		mRingWidth = a.getInteger(
				0, (int) getResources()
						.getDimension(R.dimen.color_wheel_thickness));

		mPointerRadius = a.getInteger(
				1, (int) getResources()
						.getDimension(R.dimen.color_pointer_radius));

		String ring_progress_color_attr = a
				.getString(3);

		String ring_background_color_attr = a
				.getString(2);

		// A missing or unparseable color string falls back to the resource color.
		if (ring_progress_color_attr != null) {
			try {
				ring_progress_color = Color.parseColor(ring_progress_color_attr);
			} catch (IllegalArgumentException e) {
				ring_progress_color = getContext().getResources().getColor(
						R.color.color_primary);
			}
		} else {
			ring_progress_color = getContext().getResources().getColor(
					R.color.color_primary);
		}

		if (ring_background_color_attr != null) {
			try {
				ring_background_color = Color
						.parseColor(ring_background_color_attr);
			} catch (IllegalArgumentException e) {
				ring_background_color = getContext().getResources().getColor(
						R.color.color_default_color_wheel_bg);
			}
		} else {

			ring_background_color = getContext().getResources().getColor(
					R.color.color_default_color_wheel_bg);
		}
	}

	/**
	 * This method simply creates a clock bitmap if it does not yet exist.
	 * 
	 * @return the clock bitmap
	 */
	private Bitmap getClockBitmap() {
		// The garbage collector can clear the weak reference between draws, so the bitmap is
		// decoded again when that happens.
		if (mClockBitmap == null || mClockBitmap.get() == null) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.cliock_bg);
			mClockBitmap = new WeakReference<Bitmap>(bmp);
		}
		return mClockBitmap.get();
	}

	/**
	 * This method simply creates an empty paint object if it does not yet exist
	 * 
	 * @return the Paint object used to draw clock
	 */
	private Paint getPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
		}
		return mPaint;
	}

	/**
	 * Saves the parent state together with the current arc progress.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// The state is saved as a Bundle under "parent" and "progress". onRestoreInstanceState
		// casts to Bundle and reads those same keys.
		Parcelable superState = super.onSaveInstanceState();

		Bundle state = new Bundle();
		state.putParcelable("parent", superState);
		state.putFloat("progress", start_arc);

		return state;
	}

	/**
	 * Restores the parent state and the arc progress saved in
	 * onSaveInstanceState.
	 * 
	 * @param state
	 *            the bundle created by onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle savedState = (Bundle) state;
		Parcelable superState = savedState.getParcelable("parent");
		super.onRestoreInstanceState(superState);

		// The restored value is recomputed on the next draw while the base time has not passed.
		start_arc = savedState.getFloat("progress");
	}

	/**
	 * This method will actually draw the items onto the screen, first we must
	 * change the offset where the item is placed, then we put on the clock,
	 * then we display the static timer ring, third we then calculate offsets
	 * for the count down arc and draw if the end goal has not passed yet.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// This moves the origin near the view's centre, shifted by two dimension resources, so
		// rectangles centred on 0,0 are drawn around it.
		canvas.translate(
				mTranslationOffset
						- getResources().getDimension(2131296553),
				mTranslationOffset
						- getResources().getDimension(2131296554));
		// This is where our clock is actually drawn
		Bitmap clock = getClockBitmap();
		// The clock bitmap is placed at the ring's top-left corner, offset by the inset
		// dimensions.
		canvas.drawBitmap(
				clock,
				mColorWheelRectangle.left
						- getResources().getDimension(
								R.dimen.color_wheel_inset_x),
				mColorWheelRectangle.top
						- getResources().getDimension(
								R.dimen.color_wheel_inset_y), getPaint());

		// This is where we draw our static timer ring
		canvas.drawArc(mColorWheelRectangle, -90, 360, false, mColorWheelPaint);

		// in here we calculate the offset between current time and base time
		// over a ten minute span, if the countdown has not finished yet
		if (countDownBase >= System.currentTimeMillis()) {
			// The span is ten minutes. With 4 minutes left, 240000 / 600000 = 0.4, so start_arc =
			// 216 and the arc sweeps 144 degrees. With more than ten minutes left the value is
			// negative and nothing is drawn.
			start_arc = (int) (360f * (1.0f - (Math.abs(countDownBase
					- System.currentTimeMillis()) / (600f * 1000f))));
			// if our final expression sets the start arc between 0 and 360 then
			// draw the arc
			if (start_arc < 360f && start_arc >= 0f)
				canvas.drawArc(mColorWheelRectangle, -90, (360f - start_arc),
						false, mArcColor);
		}

	}

	/**
	 * Measures the view as a square and sizes the ring to fit in it
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is measured as a square using the smaller side, so the ring stays circular.
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

		// Since we want the color wheel to be a circle, we pick the
		// smaller
		// value.
		int smallerDimension = Math.min(width, height);
		this.setMeasuredDimension(smallerDimension, smallerDimension);

		// Now that we know how big the square is going to be, we can determine
		// the color wheel's radius and where to place the color wheel base
		// rectangle within the widget based on the desired pointer radius.
		mTranslationOffset = smallerDimension * 0.5f;
		// For example, a 200 px side gives an offset of 100. With a pointer radius of 20, the
		// radius is 80, so the rectangle spans -80 to 80.
		mColorWheelRadius = mTranslationOffset - mPointerRadius;
		mColorWheelRectangle
				.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius,
						mColorWheelRadius);
		// The halo rectangle has half the ring's radius.
		mColorCenterHaloRectangle.set(-mColorWheelRadius / 2,
				-mColorWheelRadius / 2, mColorWheelRadius / 2,
				mColorWheelRadius / 2);
	}

	/**
	 * Release the clock bit map on detach
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (getClockBitmap() != null) {
			getClockBitmap().recycle();
			// Nulling the reference makes the next draw decode a new bitmap, because a recycled
			// bitmap cannot be drawn.
			mClockBitmap = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Public method to change the base time, will cause a redraw
	 * 
	 * @param base the target time in milliseconds
	 */
	public void setBase(long base) {
		countDownBase = base;
		// The formula matches onDraw. A base exactly ten minutes ahead gives 0, so the arc sweeps
		// the full 360 degrees.
		start_arc = (int) (360f * (1.0f - (Math.abs(countDownBase
				- DateTime.now().getMillis()) / (600f * 1000f))));
		invalidate();
	}

}
