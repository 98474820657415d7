/*
 * A custom view that animates a tap gesture when clicked. Single, double, triple and quadruple
 * presses show a pulsing ring, once per tap; a long press shows a shrinking disc with a sweeping
 * arc; the combined type shows one tap followed by the long-press sequence. onClick sizes the
 * shapes from the view's smaller side and init resets per-run state. A Handler-posted runnable
 * then calls singlePress, longPress or pressLongPress on each tick, invalidates, and reposts
 * itself until that step returns true. onDraw paints from the same fields and also advances the
 * long-press arc state. On completion the view sets its idle icon, re-enables clicks and reports
 * the press type through ButtonPressCallback.
 */
package com.evlaria.link.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.evlaria.link.R;
import com.evlaria.link.enums.ButtonType;

import hugo.weaving.DebugLog;

public class ButtonPress extends View implements View.OnClickListener {

  /**
   * Full opacity; each run starts from this alpha.
   */
  private static final int ALPHA_MAX = 255;
  private static final int DIV = 2;
  /**
   * Alpha step in the long-press fade: five steps take 255 down to 105, and five more restore it.
   */
  private static final int ALPHA_OF = 30;
  /**
   * Milliseconds for one full sweep of the long-press arc.
   */
  private static final int TIME_PROGRESS = 1000;

  /**
   * Animation phases 0 to 4. singlePress uses the first three and longPress uses all five;
   * singlePress also takes one of them as its replay count.
   */
  public static final int STATE_I = 0x00;
  public static final int STATE_II = STATE_I + 1;
  public static final int STATE_III = STATE_II + 1;
  public static final int STATE_IV = STATE_III + 1;
  public static final int STATE_V = STATE_IV + 1;

  /**
   * Values for setTypeOfPress, 1 to 6; the same values are passed to onButtonPressAnimDone.
   */
  public static final int SINGLE_PRESS = 0x01;
  public static final int DOUBLE_PRESS = SINGLE_PRESS + 1;
  public static final int TRIPLE_PRESS = DOUBLE_PRESS + 1;
  public static final int LONG_PRESS = TRIPLE_PRESS + 1;
  public static final int PRESS_LONG_PRESS = LONG_PRESS + 1;
  public static final int QUADRUPLE_PRESS = PRESS_LONG_PRESS + 1;

  private int mCurrentAlpha;
  private int mState;
  /**
   * singlePress tick counter: 5 shrink ticks, 5 regrowth ticks, then alpha ticks until it reaches
   * 16.
   */
  private int mCountTime;
  /**
   * Ring pulses already finished in the current press; singlePress stops once this reaches its
   * argument.
   */
  private int mCountPress;
  private int mTypeOfPress = SINGLE_PRESS;
  /**
   * 0 while pressLongPress plays its tap phase and nonzero during its long phase; onDraw picks the
   * shape from it.
   */
  private int mStatePressLongPress;
  /**
   * The smaller view side minus half a pixel. Every size derives from it, so a click before the
   * first layout works from 0.
   */
  private float mSizeOfCanvas;
  private float mMaxWeightOfProgress;
  private float mCurWeightOfProgress;
  private float mMinWeightOfProgress;
  private float mRadiusOfProgress;
  private float mMaxRadiusOfProgress;
  private float mMinRadiusOfProgress;
  private float mMaxRadiusOfCircle;
  private float mCurRadiusOfCircle;
  /**
   * Per-tick step in pixels for radii and stroke width.
   */
  private float mIndexChangeOfProgress;

  private long mStartTime;
  /**
   * Wall-clock time at which the arc started sweeping; STATE_II measures from it.
   */
  private long mStartTimeRunCircle;
  private long mCurrentTime;
  private long mProgressMillisecond;
  private int mCountAlpha;
  /**
   * Fraction of the arc drawn, from 0 to 1, measured clockwise from 12 o'clock.
   */
  private float mPercentOfProgress;

  private Handler mViewHandler;
  private Runnable mViewRunnable;

  private boolean isTouchEvent = true;
  /**
   * Set by resetButtonPress and checked at the start of each runnable pass, so a pass that still
   * arrives after a reset does nothing and does not repost.
   */
  private volatile boolean isEndRunnable = false;

  private RectF mProgressBounds = new RectF();
  private Paint mProgressPaint = new Paint();
  private Paint mCirclePaint;
  private ButtonPressCallback callback;
  private int modeColor = Color.WHITE;
  private ButtonType type = ButtonType.NONE;

  public interface ButtonPressCallback {
    void onButtonPressAnimDone(int pressType);
  }

  public ButtonPress(Context context, AttributeSet attrs) {
    super(context, attrs);
    mProgressPaint.setStyle(Paint.Style.STROKE);
    mProgressPaint.setAntiAlias(true);
    mProgressPaint.setStrokeCap(Paint.Cap.SQUARE);
    mProgressPaint.setColor(modeColor);

    mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mCirclePaint.setStyle(Paint.Style.FILL);
    mCirclePaint.setAntiAlias(true);
    mCirclePaint.setColor(modeColor);
    mCirclePaint.setAlpha(mCurrentAlpha);

    // The no-argument Handler binds to the looper of the thread that builds the view, and every
    // tick is queued there.
    mViewHandler = new Handler();
    // Advances the animation one frame per run until the current press animation finishes
    mViewRunnable = new Runnable() {
      @Override
      public void run() {
        if (!isEndRunnable) {
          // Clicks are dropped while a run is ticking; each step function sets this back to true
          // when it finishes.
          isTouchEvent = false;
          // A type matching no case falls through to the repost, so such a run never ends.
          switch (mTypeOfPress) {
            case SINGLE_PRESS:
              if (singlePress(STATE_I)) return;
              break;
            case DOUBLE_PRESS:
              if (singlePress(STATE_II)) return;
              break;
            case TRIPLE_PRESS:
              if (singlePress(STATE_III)) return;
              break;
            case LONG_PRESS:
              if (longPress()) return;
              break;
            case PRESS_LONG_PRESS:
              if (pressLongPress()) {
                // The icon is set here because singlePress has no case for this type. Resetting
                // the phase makes the next click start with the tap again.
                setBackground(getResources().getDrawable(R.drawable.ic_single_press_long_press));
                mStatePressLongPress = 0;
                return;
              }
              break;
            case QUADRUPLE_PRESS:
              if (singlePress(STATE_IV)) return;
              break;
          }
          invalidate();
          // A zero delay still queues the next tick behind pending messages, so tap phases advance
          // once per looper pass rather than by time; only the long-press arc follows the clock.
          mViewHandler.postDelayed(mViewRunnable, 0);
        }
      }
    };
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // For example, a 200 by 300 view gives 199.5.
    mSizeOfCanvas = (w > h ? h : w) - 0.5f;
  }

  public void registerCallback(ButtonPressCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(View v) {
    // False while a run is ticking, so a click in the middle of an animation is ignored.
    if (isTouchEvent) {
      isEndRunnable = false;
      mCountPress = 0;
      switch (mTypeOfPress) {
        case SINGLE_PRESS:
        case DOUBLE_PRESS:
        case TRIPLE_PRESS:
        case QUADRUPLE_PRESS:
          // Ring sizes: with size 360, the stroke starts at 162, the outer radius at 180, and each
          // step is 10.
          mMaxWeightOfProgress = mSizeOfCanvas * 9 / 20;
          mRadiusOfProgress = mSizeOfCanvas / DIV;
          mIndexChangeOfProgress = mSizeOfCanvas / 36;
          break;
        case LONG_PRESS:
          // Long-press sizes: with size 225, the stroke is 16 and the step 4; the arc's inner
          // radius starts at 95.5 and can shrink to 63.5, and the disc radius is 112.5.
          mMaxWeightOfProgress = mSizeOfCanvas * 16 / 225;
          float maxRadiusOfView = mSizeOfCanvas / DIV;
          mIndexChangeOfProgress = mMaxWeightOfProgress / 4;
          mMaxRadiusOfProgress = maxRadiusOfView - mMaxWeightOfProgress - 1;
          mMinRadiusOfProgress = mMaxRadiusOfProgress - mMaxWeightOfProgress * 2;
          mMaxRadiusOfCircle = maxRadiusOfView;
          mCurRadiusOfCircle = mMaxRadiusOfCircle;
          break;
        case PRESS_LONG_PRESS:
          mMaxWeightOfProgress = mSizeOfCanvas * 9 / 20;
          mRadiusOfProgress = mSizeOfCanvas / 2;
          mIndexChangeOfProgress = mSizeOfCanvas / 36;
          break;
      }
      // Must follow the sizing above, because init copies mMaxWeightOfProgress into the current
      // stroke width.
      init();
      mViewHandler.postDelayed(mViewRunnable, 0);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // After a reset the canvas is cleared, but drawing still continues below with the zeroed
    // sizes.
    if (isEndRunnable) {
      canvas.drawColor(Color.TRANSPARENT);
      super.onDraw(canvas);
    }
    switch (mTypeOfPress) {
      case SINGLE_PRESS:
      case DOUBLE_PRESS:
      case TRIPLE_PRESS:
      case QUADRUPLE_PRESS:
        mProgressPaint.setAlpha(mCurrentAlpha);
        // Clamps the drawn width at the 1.5 floor, since singlePress lets the field drop below it
        // for one tick.
        if (mCurWeightOfProgress < mMinWeightOfProgress)
          mCurWeightOfProgress = mMinWeightOfProgress;
        mProgressPaint.setStrokeWidth(mCurWeightOfProgress);
        // Android strokes are centred on the path, so subtracting half the stroke keeps the ring's
        // outer edge at mRadiusOfProgress.
        canvas.drawCircle(
            canvas.getWidth() / DIV,
            canvas.getHeight() / DIV,
            mRadiusOfProgress - mCurWeightOfProgress / DIV,
            mProgressPaint);
        break;
      case LONG_PRESS:
        mCirclePaint.setAlpha(mCurrentAlpha);
        canvas.drawCircle(
            canvas.getWidth() / DIV,
            canvas.getHeight() / DIV,
            mMaxRadiusOfCircle,
            mCirclePaint);
        // onDraw, not longPress, ends the sweep: the first frame drawn in the last tenth of a
        // one-second cycle fills the arc and moves to STATE_III.
        if (mPercentOfProgress > 0.9 && mState == STATE_II) {
          mPercentOfProgress = 1;
          mState = STATE_III;
        }
        // The bounds sit half a stroke outside mMaxRadiusOfProgress, so the stroke's inner edge
        // lies on that radius; the start angle of -90 is 12 o'clock.
        mProgressBounds.set(
            (canvas.getWidth() / DIV) - mMaxRadiusOfProgress - mMaxWeightOfProgress / DIV,
            (canvas.getHeight() / DIV) - mMaxRadiusOfProgress - mMaxWeightOfProgress / DIV,
            (canvas.getWidth() / DIV) + mMaxRadiusOfProgress + mMaxWeightOfProgress / DIV,
            (canvas.getHeight() / DIV) + mMaxRadiusOfProgress + mMaxWeightOfProgress / DIV);
        mProgressPaint.setStrokeWidth(mMaxWeightOfProgress);
        mProgressPaint.setAlpha(mCurrentAlpha);
        canvas.drawArc(mProgressBounds, -90, 360 * mPercentOfProgress, false, mProgressPaint);
        break;
      case PRESS_LONG_PRESS:
        // The tap phase draws the ring, and the long phase draws the disc and arc, as in the cases
        // above.
        if (mStatePressLongPress == 0) {
          mProgressPaint.setAlpha(mCurrentAlpha);
          if (mCurWeightOfProgress < mMinWeightOfProgress)
            mCurWeightOfProgress = mMinWeightOfProgress;
          mProgressPaint.setStrokeWidth(mCurWeightOfProgress);
          canvas.drawCircle(
              canvas.getWidth() / DIV,
              canvas.getHeight() / DIV,
              mRadiusOfProgress - mCurWeightOfProgress / DIV,
              mProgressPaint);
        } else {
          mCirclePaint.setAlpha(mCurrentAlpha);
          canvas.drawCircle(
              canvas.getWidth() / DIV,
              canvas.getHeight() / DIV,
              mMaxRadiusOfCircle,
              mCirclePaint);
          if (mPercentOfProgress > 0.9 && mState == STATE_II) {
            mPercentOfProgress = 1;
            mState = STATE_III;
          }
          mProgressBounds.set(
              (canvas.getWidth() / DIV) - mMaxRadiusOfProgress - mMaxWeightOfProgress / DIV,
              (canvas.getHeight() / DIV) - mMaxRadiusOfProgress - mMaxWeightOfProgress / DIV,
              (canvas.getWidth() / DIV) + mMaxRadiusOfProgress + mMaxWeightOfProgress / DIV,
              (canvas.getHeight() / DIV) + mMaxRadiusOfProgress + mMaxWeightOfProgress / DIV);
          mProgressPaint.setStrokeWidth(mMaxWeightOfProgress);
          mProgressPaint.setAlpha(mCurrentAlpha);
          canvas.drawArc(mProgressBounds, -90, 360 * mPercentOfProgress, false, mProgressPaint);
        }
        break;
    }
    super.onDraw(canvas);
  }

  private void init() {
    setBackgroundColor(Color.TRANSPARENT);
    // Also runs between pulses, because singlePress calls init to replay.
    mCurrentAlpha = ALPHA_MAX;
    mState = STATE_I;
    mCountTime = 0;

    // The LONG_PRESS sizes from onClick are left alone; only the timing, progress and fade
    // counters restart.
    switch (mTypeOfPress) {
      case SINGLE_PRESS:
      case DOUBLE_PRESS:
      case TRIPLE_PRESS:
      case QUADRUPLE_PRESS:
        mMinWeightOfProgress = 1.5f;
        mCurWeightOfProgress = mMaxWeightOfProgress;
        break;
      case LONG_PRESS:
        mStartTime = System.currentTimeMillis();
        mCurrentTime = mStartTime;
        mProgressMillisecond = 0;
        mPercentOfProgress = 0;
        mCountAlpha = 0;
        mCurrentAlpha = ALPHA_MAX;
        break;
      case PRESS_LONG_PRESS:
        mMinWeightOfProgress = 1.5f;
        mCurWeightOfProgress = mMaxWeightOfProgress;
        break;
    }
  }

  // typeOfPress is the number of extra taps to animate after the first one
  @DebugLog
  private boolean singlePress(int typeOfPress) {
    // With size 360: five ticks move the outer radius from 180 to 80. STATE_II then grows it back
    // over five ticks while the stroke drops by 10 per tick from 162. Once the stroke is at or
    // below 1.5, it becomes 1 and the radius resets to 162*10/9 = 180.
    if (mCountTime < 5 && mState == STATE_I) {
      mRadiusOfProgress -= mIndexChangeOfProgress * 2;
      mCountTime++;
    } else {
      mState = STATE_II;
    }

    if (mState == STATE_II) {
      if (mCurWeightOfProgress > mMinWeightOfProgress) {
        mCurWeightOfProgress -= mIndexChangeOfProgress;
      } else {
        mCurWeightOfProgress = 1;
        mRadiusOfProgress = mMaxWeightOfProgress * 10 / 9;
        mState = STATE_III;
      }
      if (mCountTime < 10) {
        mRadiusOfProgress += mIndexChangeOfProgress * 2;
        mCountTime++;
      }
    }

    if (mState == STATE_III) {
      // In the example above, this is entered with mCountTime at 10: ticks 10 to 12 take alpha
      // from 255 to 105, and ticks 13 to 15 bring it back to 255.
      if (mCountTime < 13) {
        mCurrentAlpha -= 50;
        mCountTime++;
      } else if (mCountTime < 16) {
        mCurrentAlpha += 50;
        mCountTime++;
      } else {
        // For example, QUADRUPLE_PRESS passes STATE_IV (3) and so plays four pulses.
        if (mCountPress >= typeOfPress) {
          isTouchEvent = true;
          // The combined press reports only from pressLongPress, after its long phase ends.
          if (callback != null && mTypeOfPress != PRESS_LONG_PRESS) {
            callback.onButtonPressAnimDone(mTypeOfPress);
          }

          switch (mTypeOfPress) {
            case SINGLE_PRESS:
              setBackground(getResources().getDrawable(R.drawable.ic_single_press));
              break;
            case DOUBLE_PRESS:
              if (type == ButtonType.SWAROVSKI_TRACKER) {
                setBackground(
                    getResources().getDrawable(R.drawable.ic_button_double_press_swarovski));
                break;
              }
              setBackground(getResources().getDrawable(R.drawable.ic_double_press));
              break;
            case TRIPLE_PRESS:
              if (type == ButtonType.SWAROVSKI_TRACKER) {
                setBackground(
                    getResources().getDrawable(R.drawable.ic_button_triple_press_swarovski));
                break;
              }
              setBackground(getResources().getDrawable(R.drawable.ic_triple_press));
              break;
            case QUADRUPLE_PRESS:
              setBackground(getResources().getDrawable(R.drawable.ic_gestures_quadruple_tap));
              break;
          }
          return true;
        }
        // The radius stays at 180 from the STATE_III reset, so the next pulse starts from the same
        // outer edge.
        init();
        mCountPress++;
      }
    }
    return false;
  }

  /**
   * STATE_I shrinks the disc, STATE_II sweeps the arc by wall clock, STATE_III shrinks the arc
   * radius, STATE_IV regrows the disc and STATE_V fades out and back in. Returns true once the
   * sequence is finished.
   */
  private boolean longPress() {
    isTouchEvent = false;
    mCurrentTime = System.currentTimeMillis();
    mProgressMillisecond = mCurrentTime - mStartTime;

    if (mState == STATE_I) {
      mMaxRadiusOfCircle -= mIndexChangeOfProgress;
      // With the size-225 numbers, the disc stops after 11 ticks at 68.5, the first value within
      // two steps of the arc's inner limit 63.5.
      if (mMaxRadiusOfCircle <= mMinRadiusOfProgress + 2 * mIndexChangeOfProgress) {
        mState = STATE_II;
        // This equals mCurrentTime, so the sweep starts at 0 on this tick.
        mStartTimeRunCircle = mProgressMillisecond + mStartTime;
      }
    }

    if (mState == STATE_II) {
      // Wraps every 1000 ms; for example, 1450 ms after the start gives 0.45.
      mPercentOfProgress = ((mCurrentTime - mStartTimeRunCircle) % TIME_PROGRESS)
          / (float) TIME_PROGRESS;
    }

    if (mState == STATE_III) {
      mMaxRadiusOfProgress -= mIndexChangeOfProgress;
      // Going from 95.5 down to 63.5 takes eight steps of 4.
      if (mMaxRadiusOfProgress <= mMinRadiusOfProgress) mState = STATE_IV;
    }

    if (mState == STATE_IV) {
      mMaxRadiusOfCircle += mIndexChangeOfProgress;
      // mCurRadiusOfCircle holds the starting disc radius, so the disc returns to full size.
      if (mMaxRadiusOfCircle >= mCurRadiusOfCircle) {
        mPercentOfProgress = 0;
        mState = STATE_V;
      }
    }

    if (mState == STATE_V) {
      // Counts five fade-out ticks and five fade-in ticks, then finishes at 10.
      if (mCountAlpha < 5) {
        mCurrentAlpha -= ALPHA_OF;
        mCountAlpha++;
      } else {
        if (mCountAlpha >= 10) {
          setBackground(getResources().getDrawable(R.drawable.ic_long_press));
          isTouchEvent = true;
          if (mTypeOfPress == LONG_PRESS) {
            if (callback != null) {
              callback.onButtonPressAnimDone(LONG_PRESS);
            }
          }
          return true;
        }
        mCountAlpha++;
        mCurrentAlpha += ALPHA_OF;
      }
    }
    return false;
  }

  // Plays the single-tap animation first, then switches to the long-press animation
  private boolean pressLongPress() {
    // Plays one pulse. On the tick that pulse finishes, the long-press sizes and counters are set
    // as onClick and init would set them for LONG_PRESS. longPress then runs in the same tick and
    // sets isTouchEvent back to false after singlePress re-enabled it.
    if (mStatePressLongPress == 0 && singlePress(STATE_I)) {
      mMaxWeightOfProgress = (mSizeOfCanvas * 16) / 225;
      float maxRadiusOfView = mSizeOfCanvas / DIV;
      mIndexChangeOfProgress = mMaxWeightOfProgress / 4;
      mMaxRadiusOfProgress = maxRadiusOfView - mMaxWeightOfProgress - 1;
      mMinRadiusOfProgress = mMaxRadiusOfProgress - mMaxWeightOfProgress * 2;
      mMaxRadiusOfCircle = maxRadiusOfView;
      mCurRadiusOfCircle = mMaxRadiusOfCircle;
      setBackgroundColor(Color.TRANSPARENT);
      mCurrentAlpha = ALPHA_MAX;
      mState = STATE_I;
      mCountTime = 0;
      mCountPress = 0;
      mStartTime = System.currentTimeMillis();
      mCurrentTime = mStartTime;
      mProgressMillisecond = 0;
      mPercentOfProgress = 0;
      mCountAlpha = 0;
      mCurrentAlpha = ALPHA_MAX;
      mStatePressLongPress++;
    }

    if (mStatePressLongPress != 0) {
      if (longPress()) {
        if (callback != null) callback.onButtonPressAnimDone(PRESS_LONG_PRESS);
        return true;
      }
    }
    return false;
  }

  /**
   * A running animation reads this on every tick, but its sizes were set in onClick for the
   * earlier type.
   */
  public void setTypeOfPress(int typeOfPress) {
    mTypeOfPress = typeOfPress;
  }

  public boolean isTouchEvent() {
    return isTouchEvent;
  }

  public void setTouchEvent(boolean touchEvent) {
    isTouchEvent = touchEvent;
  }

  /**
   * Leaves isTouchEvent unchanged, so after a stop in the middle of a run, clicks stay ignored
   * until setTouchEvent(true) is called.
   */
  public void resetButtonPress() {
    if (mViewHandler != null) mViewHandler.removeCallbacks(mViewRunnable);
    isEndRunnable = true;
    mRadiusOfProgress = 0;
    mMaxWeightOfProgress = 0;
    mCurWeightOfProgress = 0;
    mMinWeightOfProgress = 0;
    mMaxRadiusOfProgress = 0;
    mMinRadiusOfProgress = 0;
    mIndexChangeOfProgress = 0;
    mMaxRadiusOfCircle = 0;
    mCurRadiusOfCircle = 0;

    switch (mTypeOfPress) {
      case SINGLE_PRESS:
        setBackground(getResources().getDrawable(R.drawable.ic_single_press));
        break;
      case DOUBLE_PRESS:
        if (type == ButtonType.SWAROVSKI_TRACKER) {
          setBackground(getResources().getDrawable(R.drawable.ic_button_double_press_swarovski));
          break;
        }
        setBackground(getResources().getDrawable(R.drawable.ic_double_press));
        break;
      case TRIPLE_PRESS:
        if (type == ButtonType.SWAROVSKI_TRACKER) {
          setBackground(getResources().getDrawable(R.drawable.ic_button_triple_press_swarovski));
          break;
        }
        setBackground(getResources().getDrawable(R.drawable.ic_triple_press));
        break;
      case LONG_PRESS:
        setBackground(getResources().getDrawable(R.drawable.ic_long_press));
        break;
      case PRESS_LONG_PRESS:
        setBackground(getResources().getDrawable(R.drawable.ic_single_press_long_press));
        mStatePressLongPress = 0;
        break;
      case QUADRUPLE_PRESS:
        setBackground(getResources().getDrawable(R.drawable.ic_gestures_quadruple_tap));
        break;
    }
    invalidate();
  }

  public void destroy() {
    // Removes pending ticks without setting isEndRunnable or changing the icon.
    mViewHandler.removeCallbacks(mViewRunnable);
  }

  public void setButtonType(ButtonType type) {
    this.type = type;
    // Only SWAROVSKI_TRACKER changes the colour; other types keep the current one. A null type
    // throws NullPointerException here, after the field is already set. onDraw sets alpha before
    // each draw, so setColor replacing the alpha has no lasting effect.
    switch (type) {
      case SWAROVSKI_TRACKER:
        modeColor = getResources().getColor(R.color.mode_swarovski_start);
        mCirclePaint.setColor(modeColor);
        mProgressPaint.setColor(modeColor);
        break;
    }
  }
}
