/*
 * Arranges child views left to right in wrapping lines, with a height capped both by a number of
 * lines and by a share of the display height, and scrolls the content vertically when it is taller
 * than that. onMeasure breaks the children into lines and records each line's leftover width,
 * split per item, in mLineSpareWidths. It also sets the visible and total heights that decide
 * scrollable and maxScrolledHeight. onLayout repeats the same line breaks and adds each line's
 * share after its items, and the touch overrides drag and fling the content with scrollBy and
 * scrollTo. An optional FlowAdapter builds the children, and a click reports the item's adapter
 * position and swaps its background for a pressed drawable.
 */
package com.zalvotia.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener of every adapter-built child, so all item clicks go through
 * onClick.
 */
public class FlowLayout extends ViewGroup implements View.OnClickListener {

    private static final String TAG = FlowLayout.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The line cap and the display-height cap both apply in onMeasure, and the smaller result
     * wins.
     */
    private static final int DEFAULT_SHOW_LINES = 5;
    private static final double DEFAULT_SHOW_HEIGHT_RATIO = 0.618;
    private int mShowLines = DEFAULT_SHOW_LINES;
    private double mShowHeightRatio = DEFAULT_SHOW_HEIGHT_RATIO;
    private int mWidthFillStart = 1; // 从第几行开始撑满
    /**
     * Copied from mShowLines once, when the field is set, so a later setShowLines leaves it
     * unchanged. Zero-based rows from mWidthFillStart - 1 up to, but not including, this value get
     * the extra gaps in onLayout.
     */
    private int mWidthFillLast = mShowLines;
    /**
     * Holds one entry per line built in onMeasure: the extra pixels placed after each item of that
     * line. onLayout reads it by row index, so both passes must break lines the same way.
     */
    private List<Integer> mLineSpareWidths = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The slop separates a tap from a drag, and the maximum fling velocity caps the velocity
        // computed on release.
        mScaleTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMaxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public void setShowLines(int showLines) {
        mShowLines = showLines;
    }

    public void setShowHeightRatio(double showHeightRatio) {
        mShowHeightRatio = showHeightRatio;
    }

    /**
     * Takes a one-based line number, so start 1 means row 0 in onLayout.
     */
    public void setFullWidthStart(int start) {
        mWidthFillStart = start;
    }

    private Drawable mItemDefaultDrawable; // Item默认状态背景
    private Drawable mItemPressedDrawable; // Item按下状态背景

    public void setItemDefaultDrawable(Drawable defaultDrawable) {
        mItemDefaultDrawable = defaultDrawable;
    }

    public void setItemPressedDrawable(Drawable pressedDrawable) {
        mItemPressedDrawable = pressedDrawable;
    }

    /**
     * Exclusive as a zero-based row, so it is the one-based number of the last spread line; end 3
     * spreads rows 0, 1 and 2.
     */
    public void setFullWidthEnd(int end) {
        mWidthFillLast = end;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A clickable layout consumes the down event in View.onTouchEvent, so it keeps receiving
        // the gesture even when the touch lands between items.
        setClickable(true);
        mLineSpareWidths.clear();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
        int widthContent = widthMeasure - getPaddingLeft() - getPaddingRight();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);
        int maxLineWidth = 0;
        int totalHeight = 0;
        int curLineWidth = 0;
        int curLineHeight = 0;
        int drawWidth = 0;
        int drawHeight = 0;
        int desireDrawHeight = 0;
        // The cap comes from the display, not the spec; a display 2000 px high times 0.618 gives
        // 1236.
        int maxDrawHeight = (int) (getDisplay().getHeight() * mShowHeightRatio);
        int row = 0;
        int column = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Each child is measured with no space marked as used, so it may take the whole
            // content width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // This is a copy built from the child's params and is read only for its margins.
            MarginLayoutParams params = generateLayoutParams(child.getLayoutParams());
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // A child that would push the line past the content width closes the current line and
            // opens the next one with itself.
            if (curLineWidth + childWidth > widthContent) {
                // 一行为空时（子View比可用宽度还宽）不拉伸
                mLineSpareWidths.add(column == 0 ? 0 : (widthContent - curLineWidth) / column);
                maxLineWidth = Math.max(maxLineWidth, curLineWidth);
                totalHeight += curLineHeight;
                row++;
                if (row == mShowLines) {
                    desireDrawHeight = totalHeight + getPaddingTop() + getPaddingBottom();
                }
                curLineWidth = childWidth;
                curLineHeight = childHeight;
                column = 1;
            } else {
                curLineWidth += childWidth;
                curLineHeight = Math.max(curLineHeight, childHeight);
                column++;
            }
        }
        // The last line is closed after the loop, so a GONE last child does not skip it.
        if (column > 0) {
            // The last line gets the same share as the others: a content width of 300 with three
            // items of 80 leaves 60, so each item gets 20, and integer division drops any
            // remainder.
            mLineSpareWidths.add((widthContent - curLineWidth) / column);
            maxLineWidth = Math.max(maxLineWidth, curLineWidth);
            totalHeight += curLineHeight;
        }
        // Without an exact width, the view wraps to its widest line plus padding.
        if (widthMode != MeasureSpec.EXACTLY) {
            drawWidth = maxLineWidth + getPaddingLeft() + getPaddingRight();
        } else {
            drawWidth = widthMeasure;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            drawHeight = totalHeight + getPaddingTop() + getPaddingBottom();
        } else {
            drawHeight = heightMeasure;
        }
        // row counts line breaks, so row < mShowLines means at most mShowLines lines. Either way
        // the height is capped by maxDrawHeight, even under an exact height spec.
        if (row < mShowLines) {
            drawHeight = drawHeight < maxDrawHeight ? drawHeight : maxDrawHeight;
        } else {
            // With more lines than mShowLines, only the first mShowLines lines are shown; 220
            // against a cap of 1236 stays 220.
            drawHeight = desireDrawHeight < maxDrawHeight ? desireDrawHeight : maxDrawHeight;
        }
        setMeasuredDimension(drawWidth, drawHeight);
        // The content height minus the visible height is the largest scroll offset; 420 - 220
        // gives 200, and any positive value turns on scrolling.
        realHeight = totalHeight + getPaddingTop() + getPaddingBottom();
        showHeight = drawHeight;
        maxScrolledHeight = realHeight - showHeight;
        scrollable = maxScrolledHeight > 0;
    }

    private void forceUniformWidth(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
        int widthContent = widthMeasure - getPaddingLeft() - getPaddingRight();
        int curLineWidth = 0;
        int childCount = getChildCount();
        int index = 0;
        int row = mLineSpareWidths.size();
        for (int r = 0; r < row; r++) {
            int spareWidth = mLineSpareWidths.get(r);
            while (curLineWidth <= widthContent) {
                if (index >= childCount) {
                    break;
                }
                View child = getChildAt(index++);
                MarginLayoutParams params = generateLayoutParams(child.getLayoutParams());
                curLineWidth += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                int uniformMeasureSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + spareWidth, MeasureSpec.EXACTLY);
                int oldHeight = params.height;
                // 保证只拉伸宽度，而不拉伸高度
                params.height = child.getMeasuredHeight();
                measureChildWithMargins(child, uniformMeasureSpec, 0, heightMeasureSpec, 0);
                params.height = oldHeight;
            }
            curLineWidth = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Breaks lines by the same running sum of measured widths plus margins as onMeasure, so
        // row stays a valid index into mLineSpareWidths.
        int widthContent = getWidth() - getPaddingLeft() - getPaddingRight();
        int baseTop = getPaddingTop();
        int baseLeft = getPaddingLeft();
        int curTop = baseTop;
        int curLeft = baseLeft;
        int row = 0;
        int curLineWidth = 0;
        int maxLineHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (View.GONE == child.getVisibility()) {
                continue;
            }
            MarginLayoutParams params = generateLayoutParams(child.getLayoutParams());
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            curLineWidth += childWidth;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // The child just added tips the line over the width, so it opens the new row and the
            // running width restarts from it.
            if (curLineWidth > widthContent) {
                curTop += maxLineHeight;
                curLeft = getPaddingLeft();
                curLineWidth = childWidth;
                maxLineHeight = 0;
                row++;
            }
            if (childHeight > maxLineHeight) {
                maxLineHeight = childHeight;
            }
            int spareWidth = 0;
            // Only rows inside the fill range get the extra gap; all other rows keep their items
            // packed.
            if (row >= mWidthFillStart - 1 && row < mWidthFillLast) {
                spareWidth = mLineSpareWidths.get(row);
            }
            // Margins place the child inside its slot, while curLeft advances by the full width
            // with margins plus the row's share.
            baseTop = curTop + params.topMargin;
            baseLeft = curLeft + params.leftMargin;
            child.layout(baseLeft, baseTop, baseLeft + child.getMeasuredWidth(), baseTop + child.getMeasuredHeight());
            curLeft = curLeft + childWidth + spareWidth;
        }
    }

    /**
     * Set by onMeasure. While it is false, the touch overrides only pass events on.
     */
    private boolean scrollable;
    private int showHeight;
    private int realHeight;
    /**
     * Holds the current vertical offset, which touch moves clamp to 0..maxScrolledHeight and
     * mirror into scrollTo.
     */
    private int scrolledHeight = 0;
    private int maxScrolledHeight = 0;
    private VelocityTracker mVelocityTracker;
    private int mScaleTouchSlop;
    private int mMaxVelocity;
    /**
     * mFirstP keeps the down point, used to tell a drag from a tap, and mLastP keeps the previous
     * point for each move step.
     */
    private PointF mLastP = new PointF();
    private PointF mFirstP = new PointF();
    private boolean isUserSwiped;
    private int mPointerId;
    /**
     * Static, so it is shared by every FlowLayout: while one is being touched, a down on another
     * scrollable one is refused.
     */
    private static boolean isTouching;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (scrollable) {
            // Every event of the gesture feeds the tracker, so the release velocity reflects the
            // whole drag.
            acquireVelocityTracker(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isUserSwiped = false;
                    // Returning false refuses the gesture, so neither this layout nor its children
                    // receive it.
                    if (isTouching) {
                        return false;
                    }
                    isTouching = true;
                    mLastP.set(event.getRawX(), event.getRawY());
                    mFirstP.set(event.getRawX(), event.getRawY());
                    mPointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Vertical travel beyond the slop between down and release marks a swipe,
                    // which onInterceptTouchEvent uses to keep the release from the child.
                    if (Math.abs(event.getRawY() - mFirstP.y) > mScaleTouchSlop) {
                        isUserSwiped = true;
                    }
                    // Units of 1000 give pixels per second, capped at the system maximum. The
                    // tracker is freed after each gesture and obtained again on the next event.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                    float velocityY = mVelocityTracker.getYVelocity(mPointerId);
                    trySmoothInertial(velocityY);
                    releaseVelocityTracker();
                    isTouching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A finger moving up gives a positive gap and scrolls the content forward; the
                    // total takes the same truncated gap as the scroll, so the two stay in step.
                    float gap = mLastP.y - event.getRawY();
                    scrollBy(0, (int) gap);
                    scrolledHeight += (int) gap;
                    // Clamping resets both the stored offset and the real scroll, so a drag past
                    // either end is undone within the same move.
                    if (scrolledHeight < 0) {
                        scrolledHeight = 0;
                        scrollTo(0, scrolledHeight);
                    }
                    if (scrolledHeight > maxScrolledHeight) {
                        scrolledHeight = maxScrolledHeight;
                        scrollTo(0, scrolledHeight);
                    }
                    mLastP.set(event.getRawX(), event.getRawY());
                    break;
            }
        }
        // The event always continues through the normal dispatch, so children still get the down
        // and can be clicked when no drag happens.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // mFirstP was set by dispatchTouchEvent, which runs before this method for
                    // each event. Once the drag passes the slop, the layout takes the gesture and
                    // the child receives a cancel.
                    if (Math.abs(event.getRawY() - mFirstP.y) > mScaleTouchSlop) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isUserSwiped) {
                        return true;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public interface OnItemClickListener {
        /**
         * adapterPosition is the index at which the adapter built the view.
         */
        void onItemClick(View view, int adapterPosition);
    }

    private OnItemClickListener mItemClickListener;
    /**
     * Set to -1 by setAdapter until the first click. It is also used as a child index, which
     * matches because setAdapter adds views in adapter order.
     */
    private int mClickedPosition;
    private Drawable mClickedItemBackground; // 被点击Item按下前的背景

    @Override
    public void onClick(View v) {
        // Nothing happens until setAdapter has built the id map.
        if (mViewIdPositionMap != null) {
            if (mClickedPosition != -1) {
                // The previously clicked item gets its background back first, so only one item
                // shows as pressed at a time.
                setItemDrawable(false);
            }
            mClickedPosition = mViewIdPositionMap.get(v.getId());
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, mClickedPosition);
                // The pressed highlight is applied only when a listener is set.
                setItemDrawable(true);
            }
        }
    }

    private void setItemDrawable(boolean pressed) {
        View child = getChildAt(mClickedPosition);
        if (child != null) {
            if (pressed) {
                if (mItemPressedDrawable == null) {
                    // Created once and then shared by every item that gets pressed.
                    mItemPressedDrawable = new ColorDrawable(0xffD81B60);
                }
                // Saving the old background lets the unpressed branch restore it when no default
                // drawable is set.
                mClickedItemBackground = child.getBackground();
                child.setBackground(mItemPressedDrawable);
            } else if (mItemDefaultDrawable != null) {
                child.setBackground(mItemDefaultDrawable);
            } else if (child.getBackground() == mItemPressedDrawable) {
                // With no default set, the item gets back the background it had before it was
                // pressed; an item that was never pressed keeps its own.
                child.setBackground(mClickedItemBackground);
            }
        }
    }

    /**
     * Maps each generated view id to the adapter position of that view.
     */
    private Map<Integer, Integer> mViewIdPositionMap;

    public interface FlowAdapter {
        int getCount();

        Object getItem(int position);

        long getItemId(int position);

        View getView(int position, View convertView, ViewGroup parent);
    }

    private FlowAdapter mAdapter;

    public void setAdapter(FlowAdapter adapter) {
        mAdapter = adapter;
        // A null adapter leaves the current children in place.
        if (mAdapter != null) {
            mClickedPosition = -1;
            removeAllViews();
            mViewIdPositionMap = new HashMap<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // The views were just removed, and i equals the child count at each step, so
                // getChildAt(i) gives null and the adapter builds each view anew.
                View view = adapter.getView(i, getChildAt(i), this);
                view.setClickable(true);
                view.setOnClickListener(this);
                // A fresh id replaces any id the adapter set, so each id is a unique key in the
                // map.
                view.setId(View.generateViewId());
                addView(view);
                mViewIdPositionMap.put(view.getId(), i);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    private void acquireVelocityTracker(final MotionEvent event) {
        // Obtained lazily on the first event of a gesture and recycled at its end by
        // releaseVelocityTracker.
        if (null == mVelocityTracker) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (null != mVelocityTracker) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private ValueAnimator mSmoothAnim;
    private boolean isSmoothing;

    /**
     * 尝试滑动
     *
     * @param velocityY y方向速率
     */
    public void trySmoothInertial(float velocityY) {
        // The fling travels showHeight pixels per 1000 px/s, against the sign of the velocity:
        // showHeight 220 and velocityY -1500 (finger moving up) add 330, and the target is then
        // clamped.
        int scrollHeight = scrolledHeight + (int) (showHeight * (velocityY / -1000));
        if (scrollHeight < 0) {
            scrollHeight = 0;
        }
        if (scrollHeight > maxScrolledHeight) {
            scrollHeight = maxScrolledHeight;
        }
        // No animation runs when the clamped target equals the current offset, for example when
        // already at an end.
        if (scrollHeight == scrolledHeight) {
            return;
        }
        // A fling during a running animation only stops it. Cancelling fires the end listener,
        // which clears isSmoothing, so the next release can start a new animation.
        if (isSmoothing) {
            cancelAnim();
            return;
        }
        cancelAnim();
        isSmoothing = true;
        // Animates from the current offset to the target, writing each value to scrolledHeight and
        // to scrollTo.
        mSmoothAnim = ValueAnimator.ofInt(scrolledHeight, scrollHeight);
        mSmoothAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrolledHeight = (Integer) animation.getAnimatedValue();
                scrollTo(0, scrolledHeight);
            }
        });
        // OvershootInterpolator runs briefly past the target before settling, so the offset can
        // leave 0..maxScrolledHeight during the animation.
        mSmoothAnim.setInterpolator(new OvershootInterpolator());
        mSmoothAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isSmoothing = false;
            }
        });
        mSmoothAnim.start();
    }

    private void cancelAnim() {
        if (mSmoothAnim != null && mSmoothAnim.isRunning()) {
            mSmoothAnim.cancel();
        }
    }

    /**
     * Per-child layout information associated with FlowLayout.
     */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * Reads the width, height and margin attributes from XML.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params wrap their content.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Margins are copied from any MarginLayoutParams source; other params get zero margins.
        if (layoutParams instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) layoutParams);
        } else if (layoutParams instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) layoutParams);
        } else {
            return new LayoutParams(layoutParams);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Params of any other type fail this check, and ViewGroup then converts them through
        // generateLayoutParams when the child is added.
        return layoutParams instanceof LayoutParams;
    }

}
