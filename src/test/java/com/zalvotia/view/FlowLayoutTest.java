/*
 * Exercises FlowLayout under Robolectric against hand-worked pixel numbers. Each test fills a
 * fresh layout with fixed-size children and runs one measure and layout pass at an exact width. It
 * then checks child positions, measured height, scroll offset or clicks. Scroll and fling tests
 * share scrollableContent and feed synthetic events through touch, while the last test uses the
 * adapter path through ExampleActivity.
 */
package com.zalvotia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.zalvotia.view.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private Activity activity;
    private FlowLayout flow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        flow = new FlowLayout(activity);
        // Setting the layout as content view attaches it to a window, so getDisplay returns the
        // screen that the height-ratio test reads.
        activity.setContentView(flow);
    }

    private View child(int width, int height) {
        View child = new View(activity);
        flow.addView(child, new FlowLayout.LayoutParams(width, height));
        return child;
    }

    private void measureAndLayout(int width) {
        // The setters do not request a layout themselves.
        flow.requestLayout();
        // An exact width fixes how many children fit on a line, and an unspecified height lets
        // getMeasuredHeight report the content height or its cap.
        flow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, width, flow.getMeasuredHeight());
    }

    private void touch(int action, long time, float y) {
        // Every event lands at x = 50, inside the first 100 px column, so y alone picks the line
        // that is hit.
        MotionEvent event = MotionEvent.obtain(0, time, action, 50, y, 0);
        flow.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Ten 100 x 50 children in 320 px: four lines, the first two shown, 100 px to scroll. */
    private View[] scrollableContent() {
        View[] children = new View[10];
        for (int i = 0; i < children.length; i++) {
            children[i] = child(100, 50);
        }
        flow.setShowLines(2);
        // At 320 px, three children fit per line, so ten children make lines of 3, 3, 3 and 1, 200
        // px tall. Two shown lines give 100 px, leaving a scroll range of 0 to 100.
        measureAndLayout(320);
        return children;
    }

    @Test
    public void wrapsChildrenIntoLinesWithMarginsAndPadding() {
        flow.setPadding(10, 10, 10, 10);
        for (int i = 0; i < 7; i++) {
            View child = child(100, 50);
            ((FlowLayout.LayoutParams) child.getLayoutParams()).setMargins(4, 2, 6, 3);
        }
        flow.getChildAt(1).setVisibility(View.GONE);
        // Each child takes 4 + 100 + 6 = 110 px across, so 330 px inside the padding holds three.
        // Each line is 2 + 50 + 3 = 55 px tall, giving tops of 12 and 67 and a height of 10 + 110
        // + 10 = 130. The GONE child takes no slot.
        measureAndLayout(350);

        int[] visible = {0, 2, 3, 4, 5, 6};
        int[] lefts = {14, 124, 234, 14, 124, 234};
        int[] tops = {12, 12, 12, 67, 67, 67};
        for (int i = 0; i < visible.length; i++) {
            assertEquals(lefts[i], flow.getChildAt(visible[i]).getLeft());
            assertEquals(tops[i], flow.getChildAt(visible[i]).getTop());
            assertEquals(100, flow.getChildAt(visible[i]).getWidth());
        }
        assertEquals(130, flow.getMeasuredHeight());
    }

    @Test
    public void linesOfMixedHeightsAndGoneLastChild() {
        int[] heights = {50, 50, 50, 80, 50, 50, 50};
        for (int height : heights) {
            child(100, height);
        }
        measureAndLayout(320);
        int[] tops = {0, 0, 0, 50, 50, 50, 130};
        for (int i = 0; i < tops.length; i++) {
            assertEquals(tops[i], flow.getChildAt(i).getTop());
        }
        assertEquals(180, flow.getMeasuredHeight());

        flow.removeViewAt(6);
        flow.removeViewAt(5);
        measureAndLayout(320);
        assertEquals(50, flow.getChildAt(4).getTop());
        assertEquals(130, flow.getMeasuredHeight());

        flow.removeAllViews();
        for (int i = 0; i < 5; i++) {
            child(100, 50);
        }
        flow.getChildAt(4).setVisibility(View.GONE);
        measureAndLayout(320);
        // A GONE last child opens no line, so four visible children make two lines, 100 px.
        assertEquals(50, flow.getChildAt(3).getTop());
        assertEquals(100, flow.getMeasuredHeight());
    }

    @Test
    public void spreadsSpareWidthOnlyOverTheChosenLines() {
        for (int i = 0; i < 7; i++) {
            child(100, 50);
        }
        flow.setFullWidthStart(2);
        flow.setFullWidthEnd(2);
        measureAndLayout(320);

        // Every line has 20 spare px, yet only the second line spreads them. Each following child
        // on it moves 6 px further, as 20 / 3 gives in integer steps.
        int[] lefts = {0, 100, 200, 0, 106, 212, 0};
        for (int i = 0; i < lefts.length; i++) {
            assertEquals(lefts[i], flow.getChildAt(i).getLeft());
            assertEquals(100, flow.getChildAt(i).getWidth());
        }
    }

    @Test
    public void capsShownHeightByLinesAndDisplayRatio() {
        for (int i = 0; i < 10; i++) {
            child(100, 50);
        }
        flow.setShowHeightRatio(1);
        measureAndLayout(320);
        // Four 50 px lines, 200 px, stay under a cap of the whole display height, so the full
        // height is measured.
        assertEquals(200, flow.getMeasuredHeight());

        flow.setShowLines(2);
        measureAndLayout(320);
        assertEquals(100, flow.getMeasuredHeight());

        flow.setShowLines(10);
        flow.setShowHeightRatio(0.1);
        measureAndLayout(320);
        // Ten lines no longer bind, so the cap is a tenth of the display height, truncated to int.
        assertEquals((int) (flow.getDisplay().getHeight() * 0.1), flow.getMeasuredHeight());
    }

    @Test
    public void dragScrollsWithinBoundsAndTakesTheClickFromTheChild() {
        View[] children = scrollableContent();
        int[] clicks = new int[1];
        View.OnClickListener counter = v -> clicks[0]++;
        children[3].setOnClickListener(counter);

        touch(MotionEvent.ACTION_DOWN, 0, 75);
        touch(MotionEvent.ACTION_MOVE, 1000, 45);
        // Moving the finger up from 75 to 45 raises scrollY by the same 30 px.
        assertEquals(30, flow.getScrollY());
        // A fractional move keeps the scroll and its clamp in step.
        touch(MotionEvent.ACTION_MOVE, 1500, 45.5f);
        touch(MotionEvent.ACTION_MOVE, 1600, -25.5f);
        // The scroll goes 30 - 0.5 + 71 = 100.5, which clamps to the 100 px maximum.
        assertEquals(100, flow.getScrollY());
        touch(MotionEvent.ACTION_MOVE, 2000, -200);
        assertEquals(100, flow.getScrollY());
        touch(MotionEvent.ACTION_MOVE, 3000, 300);
        assertEquals(0, flow.getScrollY());
        touch(MotionEvent.ACTION_UP, 4000, 300);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag began on children[3], but the layout kept the scrolling gesture, so no click
        // reached it.
        assertEquals(0, clicks[0]);

        touch(MotionEvent.ACTION_DOWN, 5000, 75);
        touch(MotionEvent.ACTION_UP, 5050, 75);
        shadowOf(Looper.getMainLooper()).idle();
        // A still tap passes through: at scroll 0, the point (50, 75) lies on children[3].
        assertEquals(1, clicks[0]);
        assertEquals(0, flow.getScrollY());
    }

    @Test
    public void flingGoesOnScrollingAndStopsWithinBounds() {
        scrollableContent();
        touch(MotionEvent.ACTION_DOWN, 0, 90);
        touch(MotionEvent.ACTION_MOVE, 10, 70);
        touch(MotionEvent.ACTION_MOVE, 20, 50);
        touch(MotionEvent.ACTION_UP, 30, 50);
        // Two 20 px steps, 10 ms apart, give 40 px of drag and a fast upward velocity at release.
        assertEquals(40, flow.getScrollY());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time let the fling run on until it stops at the 100 px bound.
        assertEquals(100, flow.getScrollY());
    }

    @Test
    public void adapterItemsReportClicksAndTakeThePressedBackground() {
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        FlowLayout tags = (FlowLayout) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, tags.getChildCount());
        View first = tags.getChildAt(2);
        View second = tags.getChildAt(0);
        Drawable ownBackground = first.getBackground();

        first.performClick();
        assertEquals("2: Maven", example.getTitle().toString());
        // A clicked item takes the pressed colour in place of its own background.
        assertEquals(0xffD81B60, ((ColorDrawable) first.getBackground()).getColor());

        second.performClick();
        assertEquals("0: Android", example.getTitle().toString());
        // Pressing another item gives the first one back the very drawable it had, checked by
        // identity.
        assertSame(ownBackground, first.getBackground());
        assertNotSame(ownBackground, second.getBackground());
        assertEquals(0xffD81B60, ((ColorDrawable) second.getBackground()).getColor());

        // With no listener nothing is pressed, and a restore leaves an item's own background.
        tags.setOnItemClickListener(null);
        View third = tags.getChildAt(1);
        ownBackground = third.getBackground();
        third.performClick();
        tags.getChildAt(3).performClick();
        assertSame(ownBackground, third.getBackground());

        // A default drawable wins over the item's own background.
        Drawable defaultDrawable = new ColorDrawable(0xffFFFFFF);
        tags.setItemDefaultDrawable(defaultDrawable);
        tags.getChildAt(4).performClick();
        assertSame(defaultDrawable, tags.getChildAt(3).getBackground());
    }
}
