package com.caldaza.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Chronometer;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Counts down to mBase, a wall-clock time in System.currentTimeMillis() milliseconds rather than
 * Chronometer's elapsedRealtime. It schedules its own ticks through mHandler.
 */
public class CountDownTimerEgde extends Chronometer {
	private static final String TIME_PADDING = "";
	private static final char TIME_SEPARATOR = ':';
	private long mBase;
	private StringBuilder mRecycle = new StringBuilder(8);
	private static final int TICK_WHAT = 3;
	private static final String TAG = "CountdownChronometer";
	private String mFormat;
	private Formatter mFormatter;
	private Object[] mFormatterArgs = new Object[1];
	private Locale mFormatterLocale;
	private StringBuilder mFormatBuilder;
	private String mChronoFormat;
	private long runningTime;
	
	boolean topDown;
	
	boolean isRotate ;
	
	
	private boolean mRunning;
	private boolean mStarted;
	private boolean mVisible;
	private boolean mLogged;
	private Chronometer.OnChronometerTickListener mOnChronometerTickListener;
	/**
	 * Listener notified when the countdown has finished
	 */
	private Chronometer.OnChronometerTickListener mOnCountdownCompleteListener;

	private CountdownListener countdownListener;

	public CountDownTimerEgde(Context context) {
		this(context, null, 0, 0);
	}

	public CountDownTimerEgde(Context context, long base) {
		this(context, null, 0, base);
	}

	public CountDownTimerEgde(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public CountDownTimerEgde(Context context, AttributeSet attrs, int defStyle, long base) {
		super(context, attrs, defStyle);
		init(base);
	}

	private void init(long base) {
		mBase = base;
		// show the initial remaining time; the counter is not started yet
		updateText(System.currentTimeMillis());
		// bottom-aligned text is drawn rotated the other way and moved to the top
		int gravity = getGravity();
		// For example, BOTTOM|RIGHT becomes TOP|RIGHT with topDown false. Any other vertical
		// gravity keeps topDown true.
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
		    setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
		    topDown = false;
		} else {
			topDown = true;
		}
	}

	/**
	 * Set the base time as reference point for the time which will be displayed
	 *
	 * @param base
	 */
	@Override
	public void setBase(long base) {
		mBase = base;
		// The tick listener fires before the text and runningTime are recomputed, so it sees the
		// previous values.
		dispatchChronometerTick();
		updateText(System.currentTimeMillis());
	}

	/**
	 * Get base point in time unit (milliseconds)
	 *
	 * @return base point value in milliseconds
	 */
	@Override
	public long getBase() {
		return mBase;
	}

	/**
	 * Set the format string into which the remaining time is inserted
	 *
	 * @param format
	 */
	@Override
	public void setFormat(String format) {
		try {

			mFormat = format;
			// The builder is created once, sized for the first non-null format. updateText formats
			// into it only while mFormat is non-null.
			if (format != null && mFormatBuilder == null) {
				mFormatBuilder = new StringBuilder(format.length() * 2);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getFormat() {
		return mFormat;
	}

	/**
	 * Set custom format string for countdown chronometer
	 *
	 * @param chronoFormat
	 */
	public void setCustomChronoFormat(String chronoFormat) {
		mChronoFormat = chronoFormat;
	}

	public String getCustomChronoFormat() {
		return mChronoFormat;
	}

	@Override
	public void setOnChronometerTickListener(Chronometer.OnChronometerTickListener listener) {
		mOnChronometerTickListener = listener;
	}

	@Override
	public OnChronometerTickListener getOnChronometerTickListener() {
		return mOnChronometerTickListener;
	}

	public void setOnCompleteListener(Chronometer.OnChronometerTickListener listener) {
		mOnCountdownCompleteListener = listener;
	}

	public Chronometer.OnChronometerTickListener getOnCompleteListener() {
		return mOnCountdownCompleteListener;
	}

	/**
	 * Start counter
	 */
	@Override
	public void start() {
		mStarted = true;
		updateRunning();
	}


	/**
	 * Set the listener notified when the countdown reaches zero
	 *
	 * @param countdownListener
     */
	public void setCountdownListener(CountdownListener countdownListener) {
		this.countdownListener = countdownListener;
	}


	/**
	 * Stop counter
	 */
	@Override
	public void stop() {
		mStarted = false;
		updateRunning();
	}

	/**
	 * Set counter state started or stopped
	 *
	 * @param started is started
	 */
	@Override
	public void setStarted(boolean started) {
		mStarted = started;
		updateRunning();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mVisible = false;
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		updateRunning();
	}

	/**
	 * Update the displayed remaining time
	 *
	 * @param now Time in millis
	 * @return whether time is still remaining
	 */
	private synchronized boolean updateText(long now) {
		boolean running = true;
		try {

			// The difference is negative after mBase has passed. Division truncates, so 1999 ms
			// left shows "00:00:01" and 999 ms left counts as finished.
			runningTime = mBase - now ;

			long seconds = runningTime / 1000;
			if (seconds <= 0) {
				seconds = 0;
				running = false;

				// Called on every update that reaches zero, including from init, setBase and
				// updateRunning. done() may therefore fire more than once.
				if (countdownListener != null) {
					countdownListener.done();
				}
				
			}

			String text = CountDownTimerEgde.formatRemainingTimes(mRecycle, seconds);

			if (mFormat != null) {
				Locale loc = Locale.getDefault();
				// Rebuilt when the default locale changes, so number formatting follows it.
				if (mFormatter == null || !loc.equals(mFormatterLocale)) {
					mFormatterLocale = loc;
					mFormatter = new Formatter(mFormatBuilder, loc);
				}
				mFormatBuilder.setLength(0);
				mFormatterArgs[0] = text;
				try {
					mFormatter.format(mFormat, mFormatterArgs);
					text = mFormatBuilder.toString();
				} catch (IllegalFormatException ex) {
					// Logs only the first illegal format per view. The unformatted text is shown
					// instead.
					if (!mLogged) {
						Log.w(TAG, "Illegal format string: " + mFormat);
						mLogged = true;
					}
				}
			}
			setText(text);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return running;
		
	}

	private void updateRunning() {
		try {

			// Ticks only while the view is attached, its window is visible and it is started.
			// Hidden time still passes on the wall clock, so the text catches up when shown again.
			boolean running = mVisible && mStarted;
			if (running != mRunning) {
				if (running) {

					// condition if the counter set to run right away
					if (updateText(System.currentTimeMillis())) {
						// while the chronometer is updating its text
						// notify its listener that time value has changed
						dispatchChronometerTick();
						// schedule the next tick in one second
						mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
					} else {
						mHandler.removeMessages(TICK_WHAT);

						if (countdownListener != null) {
							countdownListener.done();
						}

						// Keeps mRunning false, so starting an already finished countdown
						// schedules no ticks.
						running = false;
					}

				} else {
					mHandler.removeMessages(TICK_WHAT);
				}
				mRunning = running;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the looper of the thread that creates the view, normally the main thread.
	 */
	private Handler mHandler = new Handler() {
		/**
		 * handle delayed message and update textview
		 */
		@Override
		public void handleMessage(Message m) {
			try {
				if (mRunning) {
					if (updateText(System.currentTimeMillis())) {
						dispatchChronometerTick();
						sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
					} else {
						dispatchCountdownCompleteEvent();
						// Clears mStarted, so the countdown does not resume when the window
						// becomes visible again.
						stop();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * dispatach event while the counter is changing
	 */
	void dispatchChronometerTick() {
		if (mOnChronometerTickListener != null) {
			mOnChronometerTickListener.onChronometerTick(this);
		}
	}

	/**
	 * dispatch event while the counter completed
	 */
	void dispatchCountdownCompleteEvent() {
		if (mOnCountdownCompleteListener != null) {
			mOnCountdownCompleteListener.onChronometerTick(this);
		}
	}

	/**
	 * Format the remaining times of hour, minute and seconds
	 *
	 * @param recycle stringbuilder
	 * @param seconds remaining time in seconds
	 * @return the formatted string with colon separator 00:00:00
	 */

	private static String formatRemainingTimes(StringBuilder recycle, long seconds) {
		try {

			long minutesInSeconds = 60;
			long hoursInSeconds = minutesInSeconds * 60;

			long elapsedHours = 0;
			long elapsedMinutes = 0;
			long elapsedSeconds = 0;

			// Hours are split out only up to 999 hours. For example, 3725 s gives 1 h, 2 min, 5 s,
			// shown as "01:02:05". Larger values leave hours at 0 and go into minutes.
			if (seconds >= hoursInSeconds && seconds <= (hoursInSeconds * 999)) {
				elapsedHours = seconds / hoursInSeconds;
				seconds = seconds - (elapsedHours * hoursInSeconds);
			}

			if (seconds >= minutesInSeconds) {
				elapsedMinutes = seconds / minutesInSeconds;
				seconds = seconds - (elapsedMinutes * minutesInSeconds);
			}

			elapsedSeconds = seconds;

			return  formatRemainingTime(recycle, elapsedHours, elapsedMinutes, elapsedSeconds);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when formatting throws.
		return "0";

	}

	/**
	 * format hour, minute and second into string hh:mm:ss
	 *
	 * @param recycle stringbuilder
	 * @param hour the hour value
     * @param minute the minute value
     * @param second the second value
	 */
	private static String formatRemainingTime(StringBuilder recycle, long hour, long minute, long second) {
		StringBuilder sb = recycle;
		if (recycle == null) {
			sb = new StringBuilder(9);
		} else {
			sb.setLength(0);
		}
		// Hours of 10 or more are printed without padding, for example "123".
		if (hour != 0) {
			if (hour < 10) {
				sb.append("0" + hour);
			} else {
				sb.append("" + hour);
			}
		} else {
			sb.append("00");
		}

		sb.append(TIME_SEPARATOR);
		if (minute == 0) {
			sb.append("00");
		} else {
			if (minute < 10 && minute != 0) {
				sb.append("0");
				sb.append(minute % 10);
			} else {
				// Minutes of 60 or more occur only when hours were not split out, and are printed
				// in full.
				sb.append(minute);
			}
		}
		sb.append(TIME_SEPARATOR);

		if (second < 10) {
			sb.append("");
			sb.append("0");
		} else {
			sb.append(toDigitChar(second / 10));
		}
		sb.append(toDigitChar(second % 10));

		return sb.toString();
	}

	public long getRunningTime() {
		return runningTime;
	}

	/**
	 * Getting the state of counter is running or not
	 *
	 * @return whether the counter is running
	 */
	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Convert param to char digit
	 * @param digit number value
     * @return char
     */
	private static char toDigitChar(long digit) {
		// 48 is the character code of '0', so this needs a value 0 to 9. Seconds stay below 60
		// once minutes are split off.
		return (char) (digit + 48);
	}

	/**
	 * Callback that notify when count down finished
	 */
	public interface CountdownListener {
		void done();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// measure with swapped dimensions for the rotated text
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);

		// Swaps the result back so the view occupies the rotated text's footprint.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());

	}

	public void setDraw(boolean draw) {
		isRotate = draw;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Without setDraw(true) nothing is drawn, because super.onDraw is never called.
		if (isRotate) {
			TextPaint textPaint = getPaint();
	        textPaint.setColor(getCurrentTextColor());
	        textPaint.drawableState = getDrawableState();

	        canvas.save();
	        
	        // topDown turns the text -90° about the bottom-left so it reads bottom to top.
	        // Otherwise it turns 90° about the top-right and reads top to bottom.
	        if (topDown) {
		        canvas.translate(0, getHeight());
		        canvas.rotate(-90);
	        } else {
		        canvas.translate(getWidth(), 0);
		        canvas.rotate(90);
	        }
	        
	        // Padding is applied after rotation, so it is measured along the text's own axes.
	        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

	        getLayout().draw(canvas);
	        canvas.restore();	
		}
        
	}
	

}
