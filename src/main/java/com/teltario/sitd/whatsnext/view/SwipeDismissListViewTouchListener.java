/*
 * Drives one swipe at a time from touch events. DOWN finds the row under the finger and asks the
 * callbacks for its item, MOVE slides and fades that row once past the touch slop, and UP either
 * animates it off and calls onDismiss or slides it back. The per-gesture fields are set only on
 * DOWN over a dismissable row and cleared by reset, and a null tracker marks that no gesture is
 * active.
 */
package com.teltario.sitd.whatsnext.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.teltario.sitd.pkgevent.Dismissable;

/**
 * Swipe-to-dismiss for the rows of an ExpandableListView: a row the callbacks accept follows the
 * finger sideways and fades; released past half the list's width, or flung, it slides out and the
 * callbacks dismiss it, else it slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /** The row's item if it can be dismissed, else null. */
        Dismissable canDismiss(ExpandableListView listView, int position);

        void onDismiss(ExpandableListView listView, Dismissable dismissable);
    }

    private final ExpandableListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    /**
     * Set through setEnabled; while true, DOWN starts no gesture and MOVE stops moving the row,
     * but UP still settles a row already moved.
     */
    private boolean mPaused;
    private float mDownX;
    private boolean mSwiping;
    private View mDownView;
    private Dismissable mDownItem;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ExpandableListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must reach sixteen times the platform's minimum fling speed, so only a firm
        // flick dismisses a row not yet dragged past half the width.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /** Pauses swiping while the list scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-driven scrolling pauses; the fling and idle states re-enable
                // swiping.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                Rect rect = new Rect();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        // The hit row's flat position is packed into a group/child position and
                        // only its group index goes to canDismiss, so a child row asks about its
                        // group's item.
                        long packed = mListView.getExpandableListPosition(mListView.getPositionForView(child));
                        mDownItem = mCallbacks.canDismiss(mListView, ExpandableListView.getPackedPositionGroup(packed));
                        if (mDownItem != null) {
                            mDownView = child;
                            mDownX = event.getRawX();
                            mVelocityTracker = VelocityTracker.obtain();
                            mVelocityTracker.addMovement(event);
                        }
                        break;
                    }
                }
                // DOWN is never consumed, so the list still handles taps and scrolls that never
                // become a swipe.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Past the slop, the list's parents are told not to intercept, so they cannot
                    // take over the rest of this swipe.
                    mListView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls twice as fast as the row moves: in a list 1000 px wide a drag of
                    // 250 px gives 1 - 500/1000 = 0.5, and 500 px or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // With a width of 1000, a drag of 600 dismisses outright, while a drag of +100
                // flung leftward fails the direction test and slides back.
                boolean dismiss = Math.abs(deltaX) > mListView.getWidth() / 2
                        || (mSwiping && Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (deltaX < 0));
                // Copied to finals because reset below clears the fields before the animation
                // ends.
                final View row = mDownView;
                if (dismiss) {
                    final Dismissable item = mDownItem;
                    row.animate().translationX(deltaX > 0 ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view is restored before onDismiss because the list may
                                    // reuse it for another row.
                                    row.setTranslationX(0);
                                    row.setAlpha(1);
                                    mCallbacks.onDismiss(mListView, item);
                                }
                            });
                } else {
                    row.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker != null) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    reset();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Recycles the tracker, so it runs only while one is held; both callers check for it first.
     */
    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownView = null;
        mDownItem = null;
        mSwiping = false;
    }
}
