/*
 * Turns the raw MotionEvent stream of one view into click, double-click, hold, pinch and swipe
 * callbacks. onTouchEvent first copies the positions of pointers 0 and 1 into shared fields, then
 * advances a click state machine whose timeouts run as two delayed runnables that read and change
 * that same state. Pinch scale is measured against the finger distance captured when a pinch
 * starts, and swipe direction comes from a VelocityTracker that is read on the final ACTION_UP.
 * Every gesture must begin with ACTION_DOWN, because that is where the tracker and the down point
 * are set. Helper binds a detector to a view, turns pinches into a bounded cumulative scale and
 * animates a double-click zoom.
 */
package com.velsadex.slib.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SGeometry;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;

import java.util.ArrayList;

/**
 *
 * Example:
 * <p><blockquote><pre>
 * mGestureDetector = new SGestureDetector();
 * mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
 *          @Override
 *          public void onClicked(float x, float y) {
 *          }
 *
 *          @Override
 *          public void onDoubleClicked(float x, float y) {
 *          }
 *
 *          @Override
 *          public void onPinched(float scale, float f1x, float f1y, float f2x, float f2y) {
 *          }
 *
 *          @Override
 *          public void onSwipe(SGestureDetector.SwipeDirection xDirection, SGestureDetector.SwipeDirection yDirection) {
 *          }
 *      });
 * ...
 *
 * view.setClickable(true);
 * view.setOnTouchListener(new View.OnTouchListener() {
 *          @Override
 *          public boolean onTouch(View v, MotionEvent event) {
 *              if (!mGestureDetector.onTouchEvent(event))
 *                  return false;
 *              return false;
 *          }
 *      });
 * </pre></blockquote>
 */
public class SGestureDetector {
    private static final String TAG = "SGestureDetector";
    private static final boolean DEBUG = false;

    /**
     * Smallest change from the last reported pinch scale that gets reported again, so tiny jitter
     * does not flood onPinched.
     */
    private final static float PINCH_SCALE_TOLERANCE = 0.005f;
    /**
     * Compared against velocities computed per 1000 ms, so the unit is pixels per second on each
     * axis.
     */
    private static final float SWIPE_MIN_SPEED = 21;
    /**
     * How long a released tap waits for a second ACTION_DOWN before it is delivered as a single
     * click, when double-click is enabled.
     */
    private static final int CLICK_DELAY_MAX = 150; //ms
    private static final int BASIC_DOWN_DELAY = 80; //ms
    /**
     * First timer after ACTION_DOWN when double-click is enabled; once it fires, a press that is
     * still down moves on to the hold check.
     */
    private static final int DOUBLE_CLICK_DELAY_MAX = 400; //ms
    private static final int HOLD_DELAY_MIN = 2000; //ms
    /**
     * Converted to pixels when the class is initialised; moving one finger farther than this from
     * the down point cancels a pending click or hold.
     */
    private static final float MOVE_DISTANCE_TOLERANCE = SScreen.dpToPx(4);

    public enum SwipeDirection {
        NONE, UP, DOWN, LEFT, RIGHT,
    }

    /**
     * DOWN and DOWN_DOUBLE mean the first or second press is still down, CLICK_HAPPENED means a
     * tap is released but not yet delivered, and CHECK_HOLD and HOLD_HAPPENED track a long press.
     * BIZARRE means the finger moved too far or another finger landed, so nothing is reported
     * until the next up or cancel.
     */
    public enum ClickEventStatus {
        IDLE, DOWN, CHECK_HOLD, HOLD_HAPPENED, CLICK_HAPPENED, DOWN_DOUBLE, BIZARRE
    }

    private OnBasicGestureListener mOnBasicGestureListener;
    private OnExtGestureListener mOnExtGestureListener;
    /**
     * Both handlers are created lazily and set to null when their runnable is removed, so the next
     * start creates a fresh one.
     */
    private SHandler mHandler;
    private SHandler mHandlerClick;
    /**
     * Index 0 and 1 follow pointer indices 0 and 1 of the latest event; the runnables read index 0
     * for the hold position.
     */
    private final PointF[] mFingerAtPoints = new PointF[]{new PointF(), new PointF()};
    private final PointF mDownAtPoint = new PointF();
    private VelocityTracker mVt;
    /**
     * Shared by onTouchEvent and both runnables, which must see and change one consistent state.
     */
    private ClickEventStatus mClickEventStatus = ClickEventStatus.IDLE;
    private boolean mPinchDetected = false;
    private double mPinchInitDistance;
    /**
     * Last scale passed to onPinched, kept so the tolerance check compares against what the
     * listener last saw.
     */
    private float mPinchPrevScale = 1;
    /**
     * Stays true for the rest of a gesture once any event had two or more pointers; it is cleared
     * only on ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
     */
    private boolean mMultiTouched;
    private boolean mDoubleClickEnabled = true;
    private int mHoldCheckDelay = HOLD_DELAY_MIN;

    /**
     * Main timer. It delivers a pending click, turns a held press into CHECK_HOLD and posts itself
     * again after mHoldCheckDelay, or starts a hold. With double-click enabled, a down at 0 ms and
     * an up at 300 ms leave this runnable due at 400 ms and the click runnable due at 450 ms, so
     * this one delivers the click and sets IDLE.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                mClickEventStatus = ClickEventStatus.IDLE;
            } else if (mClickEventStatus == ClickEventStatus.DOWN || mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                mClickEventStatus = ClickEventStatus.CHECK_HOLD;
                startDelayProcess(mHoldCheckDelay);
            } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                if (mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldStart(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                }
                mClickEventStatus = ClickEventStatus.HOLD_HAPPENED;
            }
        }
    };
    /**
     * Delivers a released tap once its wait ends and cancels the main timer, so that the main
     * timer does not also report the click or move on to a hold check.
     */
    private final Runnable mRunnableClick = new Runnable() {
        @Override
        public void run() {
            log("mRunnableClick " + mClickEventStatus);
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.IDLE;
            }
        }
    };

    public void setOnBasicGestureListener(OnBasicGestureListener listener) {
        mOnBasicGestureListener = listener;
    }

    public void setOnExtGestureListener(OnExtGestureListener listener) {
        mOnExtGestureListener = listener;
    }

    public void setDoubleClickEnabled(boolean enabled) {
        mDoubleClickEnabled = enabled;
    }

    /**
     * Sets the wait between the end of the first timer and onHoldStart. With the defaults, a hold
     * starts 400 + 2000 = 2400 ms after the down when double-click is enabled, or 80 + 2000 = 2080
     * ms when it is disabled.
     */
    public void setHoldCheckDelay(int holdCheckDelay) {
        mHoldCheckDelay = holdCheckDelay;
    }

    /**
     * Clears the flag before calling the listener, so onPinchEnd is reported at most once for each
     * pinch start.
     */
    private void pinchEndIfNecessary() {
        if (mPinchDetected) {
            mPinchDetected = false;
            if (mOnExtGestureListener != null) {
                mOnExtGestureListener.onPinchEnd();
            }
        }
    }

    /**
     * Captures the reference distance and reports scale 1 first, which Helper uses as its cue to
     * capture its base scale.
     */
    private void pinchInit() {
        mPinchDetected = true;
        mPinchInitDistance = SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1]);
        mPinchPrevScale = 1;
        if (mOnExtGestureListener != null) {
            mOnExtGestureListener.onPinchStart();
        }
        if (mOnBasicGestureListener != null) {
            mOnBasicGestureListener.onPinched(1, mFingerAtPoints[0].x, mFingerAtPoints[0].y,
                    mFingerAtPoints[1].x, mFingerAtPoints[1].y);
        }
    }

    private void recycleVt() {
        if (mVt != null) {
            try {
                mVt.recycle();
                mVt = null;
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
    }

    /**
     * Removing the callback here stops a delayed single click from firing later.
     */
    private void releaseClickDelay() {
        if (mHandlerClick != null) {
            mHandlerClick.removeCallbacks(mRunnableClick);
            mHandlerClick = null;
        }
    }

    private void releaseDelayProcess() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * A delay of zero or less posts the click at once instead of using a zero delay.
     */
    private void startClickDelay(int delay) {
        if (mHandlerClick == null) {
            mHandlerClick = new SHandler();
        }
        if (delay <= 0) {
            mHandlerClick.post(mRunnableClick);
        } else {
            mHandlerClick.postDelayed(mRunnableClick, delay);
        }
    }

    private void startDelayProcess(int delay) {
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        if (delay <= 0) {
            mHandler.post(mRunnable);
        } else {
            mHandler.postDelayed(mRunnable, delay);
        }
    }

    /**
     * True while this event has several pointers, or while any earlier event of the current
     * gesture did.
     */
    public boolean isMultiTouched(MotionEvent event) {
        return (event.getPointerCount() > 1) || mMultiTouched;
    }

    /**
     * Returns true for multi-touch moves and for pointer down and pointer up. During a hold, a
     * move returns whatever onHoldMove returns; every other case returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int actionIndex = event.getActionIndex();
        final int pointCount = event.getPointerCount();
        // Records whether multi-touch was already known before this event changes it, so a move
        // can tell that it is the first one with two fingers.
        boolean mtInherit = mMultiTouched;
        if (pointCount >= 2) {
            mFingerAtPoints[0].set(event.getX(0), event.getY(0));
            mFingerAtPoints[1].set(event.getX(1), event.getY(1));
            mMultiTouched = true;
        } else if (pointCount == 1) {
            mFingerAtPoints[0].set(event.getX(), event.getY());
        }
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new tracker is obtained on each down. Move events feed it, and ACTION_UP or
                // ACTION_CANCEL recycle it.
                mVt = VelocityTracker.obtain();
                mVt.clear();
                mDownAtPoint.set(mFingerAtPoints[0]);
                mMultiTouched = false;
                mPinchDetected = false;
                log("ACTION_DOWN " + mClickEventStatus);
                // A down that arrives while a released tap is still waiting becomes the second
                // press of a double click. The first down's main timer keeps running, so the
                // second release must come before it ends.
                if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                    mClickEventStatus = ClickEventStatus.DOWN_DOUBLE;
                } else {
                    mClickEventStatus = ClickEventStatus.DOWN;
                    if (mDoubleClickEnabled) {
                        startDelayProcess(DOUBLE_CLICK_DELAY_MAX);
                    } else {
                        // Uses the shorter of 80 ms and the hold delay: with a hold delay of 50
                        // the first timer runs after 50 ms, so the hold starts at 100 ms.
                        startDelayProcess(BASIC_DOWN_DELAY <= mHoldCheckDelay ? BASIC_DOWN_DELAY : mHoldCheckDelay);
                    }
                }
                // For a second press, this cancels the waiting single click so the pair is
                // reported only as a double click.
                releaseClickDelay();
                break;
            case MotionEvent.ACTION_UP:
                log("ACTION_UP " + actionIndex);
                if (mVt != null) {
                    // Velocities are in pixels per second. With xv = 500 and yv = -10, the result
                    // is RIGHT and NONE, because each axis is tested on its own.
                    mVt.computeCurrentVelocity(1000);
                    final float xv = mVt.getXVelocity();
                    final float yv = mVt.getYVelocity();
                    SwipeDirection dirx = SwipeDirection.NONE;
                    SwipeDirection diry = SwipeDirection.NONE;
                    if (yv >= SWIPE_MIN_SPEED)
                        diry = SwipeDirection.DOWN;
                    else if (yv <= -SWIPE_MIN_SPEED)
                        diry = SwipeDirection.UP;
                    if (xv >= SWIPE_MIN_SPEED)
                        dirx = SwipeDirection.RIGHT;
                    else if (xv <= -SWIPE_MIN_SPEED)
                        dirx = SwipeDirection.LEFT;
                    log("xv " + xv + ", yv" + yv + ", dirx " + dirx + ", diry " + diry);
                    // A swipe is reported before the click logic runs and does not suppress it, so
                    // a quick flick can report both onSwipe and a click.
                    if (dirx != SwipeDirection.NONE || diry != SwipeDirection.NONE) {
                        if (mOnBasicGestureListener != null) {
                            mOnBasicGestureListener.onSwipe(dirx, diry);
                        }
                    }
                }
                // A gesture that ever had two fingers ends without any click or hold callback;
                // only the pinch end is reported.
                if (mMultiTouched) {
                    log("ACTION_UP mMultiTouched");
                    pinchEndIfNecessary();
                    mClickEventStatus = ClickEventStatus.IDLE;
                } else {
                    log("ACTION_UP mClickEventStatus " + mClickEventStatus);
                    log("ACTION_UP mDoubleClickEnabled " + mDoubleClickEnabled);
                    // A plain tap is not reported here. It waits up to 150 ms for a second press,
                    // or is posted at once when double-click is disabled.
                    if (mClickEventStatus == ClickEventStatus.DOWN) {
                        mClickEventStatus = ClickEventStatus.CLICK_HAPPENED;
                        if (mDoubleClickEnabled) {
                            startClickDelay(CLICK_DELAY_MAX);
                        } else {
                            startClickDelay(0);
                        }
                    } else {
                        // A release after the first timer has ended but before a hold has started
                        // still counts as a click. A release in BIZARRE reports nothing and only
                        // resets the state.
                        if (mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onDoubleClicked(mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED) {
                            if (mOnExtGestureListener != null) {
                                mOnExtGestureListener.onHoldEnd();
                            }
                        }
                        // Both timers are cleared so no delayed runnable acts on the gesture that
                        // has just ended.
                        releaseClickDelay();
                        releaseDelayProcess();
                        mClickEventStatus = ClickEventStatus.IDLE;
                    }
                    log("ACTION_UP mClickEventStatus after: " + mClickEventStatus);
                }
                mMultiTouched = false;
                mPinchDetected = false;
                recycleVt();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves are added to the tracker, so a down and up with no move between them
                // yields no swipe.
                if (mVt != null) {
                    mVt.addMovement(event);
                }
                if (mMultiTouched) {
                    if (!mtInherit) { //First MOVE after POINTER_DOWN
                        pinchInit();
                    }
                    if (mPinchDetected) {
                        // The current finger distance divided by the reference distance. From 200
                        // px to 250 px gives 1.25, which is reported because it differs from 1 by
                        // more than 0.005. A step to 200.5 px (1.0025) would be dropped.
                        float scale = (float) (SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1]) / mPinchInitDistance);
                        if (Math.abs(scale - mPinchPrevScale) > PINCH_SCALE_TOLERANCE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onPinched(scale, mFingerAtPoints[0].x, mFingerAtPoints[0].y,
                                        mFingerAtPoints[1].x, mFingerAtPoints[1].y);
                            }
                            mPinchPrevScale = scale;
                        }
                    }
                    return true;
                } else {
                    // While a click or hold is still pending, a drift of more than the tolerance
                    // from the down point cancels both and marks the gesture BIZARRE.
                    if (mClickEventStatus == ClickEventStatus.DOWN ||
                    		mClickEventStatus == ClickEventStatus.DOWN_DOUBLE ||
                            mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                        if (SGeometry.distance(mDownAtPoint, mFingerAtPoints[0]) > MOVE_DISTANCE_TOLERANCE) {
                            releaseDelayProcess();
                            mClickEventStatus = ClickEventStatus.BIZARRE;
                        }
                    } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED) {
                        if (mOnExtGestureListener != null) {
                            return mOnExtGestureListener.onHoldMove(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                log("ACTION_POINTER_DOWN " + actionIndex);
                // Index 1 is the second finger, or index 0 when a lifted first finger returns to a
                // single remaining one, which starts a pinch; a third or later finger ends it.
                if (actionIndex == 1 || (actionIndex == 0 && pointCount == 2)) {
                    pinchInit();
                } else if (actionIndex > 1) {
                    pinchEndIfNecessary();
                }
                // A second finger cancels the main timer and marks the gesture BIZARRE, so lifting
                // it can never produce a click or hold.
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.BIZARRE;
                mMultiTouched = true;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                log("ACTION_POINTER_UP " + actionIndex);
                // Lifting either of the first two fingers ends the pinch, while lifting a third or
                // later finger leaves it running.
                if (actionIndex == 0 || actionIndex == 1) {
                    pinchEndIfNecessary();
                }
                return true;
            // Cancel resets the click state and drops any pending timers.
            case MotionEvent.ACTION_CANCEL:
                releaseClickDelay();
                releaseDelayProcess();
                // Ends an active hold so that every onHoldStart the listener received is matched
                // by an onHoldEnd.
                if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED && mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldEnd();
                }
                pinchEndIfNecessary();
                mClickEventStatus = ClickEventStatus.IDLE;
                mMultiTouched = false;
                recycleVt();
                break;
        }
        return false;
    }

    private static void log(String s) {
    }

    public interface OnSingleClickListener {
        void onClick(View v, float x, float y);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }

    public interface OnPinchListener {
        void onPinch(View v, float scale);
    }

    public interface OnBasicGestureListener {
        void onClicked(float x, float y);
        void onDoubleClicked(float x, float y);
        void onPinched(float scale, float f1x, float f1y, float f2x, float f2y);
        void onSwipe(SwipeDirection xDirection, SwipeDirection yDirection);
    }

    /**
     * Optional listener for pinch and hold boundaries. The value returned by onHoldMove is passed
     * back as the result of onTouchEvent.
     */
    public interface OnExtGestureListener {
        void onPinchStart();
        void onPinchEnd();
        void onHoldStart(float x, float y);
        boolean onHoldMove(float x, float y);
        void onHoldEnd();
    }

    /**
     * Attaches a detector to a view and keeps a scale between mScaleMin and mScaleMax that builds
     * up across pinches. It also offers helpers that apply the scale or animate a double-click
     * zoom.
     */
    public static class Helper {
		public final static float DEFAULT_SCALE_MIN = 0.5f;
		public final static float DEFAULT_SCALE_MAX = 3;

		private final View mOwner;
        private SGestureDetector mGestureDetector;
        private OnSingleClickListener mOnSingleClickListener;
        private OnDoubleClickListener mOnDoubleClickListener;
        private OnPinchListener mOnPinchListener;
        private View.OnClickListener mOnClickListener;
        private float mScale;
        private float mStartScale;
        private AnimatorSet mAnimatorSet;
        private final float mScaleMin;
        private final float mScaleMax;

        private void init() {
            mGestureDetector = new SGestureDetector();
            // Double-click stays off until a double-click listener is set, so single clicks are
            // delivered after the 80 ms timer or at once on release, without the 150 ms wait.
            mGestureDetector.setDoubleClickEnabled(false);
            mGestureDetector.setOnBasicGestureListener(new OnBasicGestureListener() {
                @Override
                public void onClicked(float x, float y) {
                    log("onClicked");
                    // performClick runs the view's own click listener first. The single-click and
                    // plain listeners held here are then called in that order.
                    mOwner.performClick();
                    if (mOnSingleClickListener != null)
                        mOnSingleClickListener.onClick(mOwner, x, y);
                    if (mOnClickListener != null)
                        mOnClickListener.onClick(mOwner);
                }

                @Override
                public void onDoubleClicked(float x, float y) {
                    log("onDoubleClicked");
                    if (mOnDoubleClickListener != null)
                        mOnDoubleClickListener.onDoubleClick(mOwner);
                }

                @Override
                public void onPinched(float scale, float f1x, float f1y, float f2x, float f2y) {
                    log("onPinched " + scale + " (" + f1x + "," + f1y + "," + f2x + "," + f2y + ")");
                    // Scale 1 marks the start of a pinch, so the current scale becomes the base
                    // that later factors multiply.
                    if (scale == 1)
                        mStartScale = mScale;
                    scale = mStartScale * scale;
                    // Out-of-range results are dropped instead of clamped, and mScale only changes
                    // when a pinch listener is set. With a base of 2, a factor of 1.25 gives 2.5
                    // and is applied, while 1.6 gives 3.2, which is above 3 and ignored.
                    if (mOnPinchListener != null && scale >= mScaleMin && scale <= mScaleMax) {
                        mScale = scale;
                        mOnPinchListener.onPinch(mOwner, scale);
                    }
                }

                @Override
                public void onSwipe(SwipeDirection xDirection, SwipeDirection yDirection) {
                    log("onSwipe");
                }
            });
            // With a null owner no touch listener is installed, and events must be forwarded
            // through onTouchEvent.
            if (mOwner != null) {
                mOwner.setOnTouchListener((v, event) -> {
                    if (!mGestureDetector.onTouchEvent(event)) {
                        log("==> Not handled.");
                    }
                    // Returning true consumes every event, so the view keeps receiving the whole
                    // gesture even when the detector reports it as not handled.
                    return true;
                });
            }
        }

        public Helper(View owner) {
            this(owner, 1, DEFAULT_SCALE_MIN, DEFAULT_SCALE_MAX);
        }

        public Helper(View owner, float scaleInit, float scaleMin, float scaleMax) {
            mOwner = owner;
            // A minimum, maximum or initial scale of zero or less falls back to its default.
            mScaleMin = scaleMin > 0 ? scaleMin : DEFAULT_SCALE_MIN;
            mScaleMax = scaleMax > 0 ? scaleMax : DEFAULT_SCALE_MAX;
            mScale = scaleInit > 0 ? scaleInit : 1;
            mStartScale = mScale;
            init();
        }

        public boolean isMultiTouched(MotionEvent event) {
            return mGestureDetector.isMultiTouched(event);
        }

        public boolean onTouchEvent(MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        /**
         * Toggles a zoom and returns the scale it chose. With scaleTo 2 and scaleBackTo 1, a view
         * already at scale 2 with no translation animates back to 1 and 1 is returned, while a
         * view at 1 animates to 2. Only scaleX is checked for the toggle.
         */
        public float scaleOnDoubleClick(View target, float scaleTo, float scaleBackTo, final SOnEffectPlaying callback) {
            if (target.getScaleX() == scaleTo && target.getTranslationX() == 0 && target.getTranslationY() == 0) {
                scaleTo = scaleBackTo;
            }
            // When nothing needs to change, no animation runs, and the callback gets finished
            // without ever getting started.
            if (target.getScaleX() != scaleTo || target.getTranslationX() != 0 || target.getTranslationY() != 0) {
                startScaleEffect(target, scaleTo, callback);
            } else {
                if (callback != null) {
                    callback.finished();
                }
            }
            return scaleTo;
        }

        /**
         * Sets both axes directly with no animation and no range check.
         */
        public void scaleOnPinch(View v, float scale) {
            v.setScaleX(scale);
            v.setScaleY(scale);
        }

        public void setOnClickListener(View.OnClickListener l) {
            mOnClickListener = l;
        }

        public void setOnDoubleClickListener(OnDoubleClickListener listener) {
            mOnDoubleClickListener = listener;
            // Switching this changes the detector's timing: enabled taps wait for a possible
            // second press, disabled taps do not.
            mGestureDetector.setDoubleClickEnabled(mOnDoubleClickListener != null);
        }

        public void setOnPinchListener(OnPinchListener listener) {
            mOnPinchListener = listener;
        }

        public void setOnSingleClickListener(OnSingleClickListener listener) {
            mOnSingleClickListener = listener;
        }

        /**
         * Animates the target to newScale on both axes and its translation back to zero, then sets
         * those exact values at the end. The callback hears started right after start and finished
         * when the animation ends.
         */
        private void startScaleEffect(final View target, final float newScale, final SOnEffectPlaying callback) {
            // Cancelling a running set ends it, so its end listener sets the view to that set's
            // target and calls its callback before the new start values are read.
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();
            ArrayList<Animator> animSetXY = new ArrayList<>();
            // Animators are added only for properties that differ from the target value, so values
            // that are already right are not animated.
            if (target.getScaleX() != newScale) {
                ObjectAnimator scaleXAnim = new ObjectAnimator();
                scaleXAnim.setTarget(target);
                scaleXAnim.setPropertyName("scaleX");
                scaleXAnim.setFloatValues(target.getScaleX(), newScale);
                animSetXY.add(scaleXAnim);
            }
            if (target.getScaleY() != newScale) {
                ObjectAnimator scaleYAnim = new ObjectAnimator();
                scaleYAnim.setTarget(target);
                scaleYAnim.setPropertyName("scaleY");
                scaleYAnim.setFloatValues(target.getScaleY(), newScale);
                animSetXY.add(scaleYAnim);
            }
            if (target.getTranslationX() != 0) {
                ObjectAnimator transX = new ObjectAnimator();
                transX.setTarget(target);
                transX.setPropertyName("translationX");
                transX.setFloatValues(target.getTranslationX(), 0);
                animSetXY.add(transX);
            }
            if (target.getTranslationY() != 0) {
                ObjectAnimator transY = new ObjectAnimator();
                transY.setTarget(target);
                transY.setPropertyName("translationY");
                transY.setFloatValues(target.getTranslationY(), 0);
                animSetXY.add(transY);
            }

            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            mAnimatorSet.setDuration(500);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Writes the final values directly so the view ends exactly on target,
                    // whatever the last animated frame left.
                    target.setScaleX(newScale);
                    target.setScaleY(newScale);
                    target.setTranslationX(0);
                    target.setTranslationY(0);

                    if (callback != null) {
                        callback.finished();
                    }
                }
            });
            mAnimatorSet.playTogether(animSetXY);
            mAnimatorSet.start();
            if (callback != null) {
                callback.started();
            }
        }
    }
}
