/*
 * Lays out a 400x300 ScheduleView of three 50-high rows, where only the middle row has cells. It
 * checks that taps report the cell or row indicator under them and that a drag scrolls the view
 * without clicking anything. Header plus divider take 42 at the top and indicator plus divider
 * take 102 on the left, which leaves a cell area 298 wide. Clicks are logged in order in mClicked
 * and compared by identity.
 */
package com.garlavo.android.snlive.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleViewTest {

    /**
     * A cell spanning a fixed range of content x.
     */
    private static class TestCell implements ScheduleView.Cell {
        final int left, right;

        TestCell(int left, int right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public int getLeft() {
            return left;
        }

        @Override
        public int getRight() {
            return right;
        }
    }

    private final ScheduleView.Row[] mRows = {new ScheduleView.Row() {}, new ScheduleView.Row() {}, new ScheduleView.Row() {}};
    /**
     * Two cells that split content x 0–600 at 300.
     */
    private final TestCell[] mCells = {new TestCell(0, 300), new TestCell(300, 600)};
    private final List<Object> mClicked = new ArrayList<>();

    // Header 40 + divider 2 on top, indicators 100 + divider 2 on the left; rows 50 high.
    private ScheduleView newLaidOutView(int scrollX) {
        ScheduleView view = new ScheduleView(RuntimeEnvironment.getApplication(), null);
        view.setAdapter(new ScheduleView.ScheduleAdapter() {
            public int getWidth() { return 1000; }
            public int getRowsCount() { return mRows.length; }
            public int getRowHeight(int position) { return 50; }
            public ScheduleView.Row getRow(int position) { return mRows[position]; }
            // Rows 0 and 2 have no cells.
            public ScheduleView.Cell[] getCells(int position) { return position == 1 ? mCells : null; }
        });
        // Every drawing callback does nothing; only the geometry is under test.
        view.setDrawer(new ScheduleView.ScheduleDrawer() {
            protected void drawTitle(Canvas canvas, int width, int height, boolean pressed) {}
            protected void drawIndicator(Canvas canvas, ScheduleView.Row row, boolean pressed) {}
            protected void drawHeader(Canvas canvas, int left, int right) {}
            protected void drawForeground(Canvas canvas, int left, int right) {}
            protected void drawCell(Canvas canvas, ScheduleView.Cell cell, ScheduleView.Row row, boolean pressed) {}
        });
        view.setHeaderHeight(40);
        view.setIndicatorWidth(100);
        view.setDividerWidth(2);
        view.setDividerHeight(2);
        view.setOnCellClickListener(new ScheduleView.OnCellClickListener() {
            public void onCellClick(ScheduleView v, ScheduleView.Cell cell) { mClicked.add(cell); }
        });
        view.setOnIndicatorClickListener(new ScheduleView.OnIndicatorClickListener() {
            public void onIndicatorClick(ScheduleView v, ScheduleView.Row row) { mClicked.add(row); }
        });
        // As the fragment does: the scroll is asked for before the view has a size.
        view.scrollTo(scrollX, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void tapReportsTheCellOrChannelUnderItAfterTheEarlyScroll() {
        ScheduleView view = newLaidOutView(250);
        // The scroll requested before the view had a size is kept.
        assertEquals(250, view.getScrollX());

        // Content x 250 + 148 - 102 = 296 lies in the first cell; 250 + 152 - 102 = 300 in the second.
        tap(view, 148, 42 + 52 + 10);
        tap(view, 152, 42 + 52 + 10);
        // Row 2 starts at content y 104.
        tap(view, 50, 42 + 104 + 10);
        // A tap on the row divider and one on a row without cells report nothing.
        tap(view, 200, 42 + 50 + 1);
        // View y 52 is content y 10, in row 0, which has no cells.
        tap(view, 200, 42 + 10);

        // Exactly the three hits are logged, in tap order.
        assertEquals(3, mClicked.size());
        assertSame(mCells[0], mClicked.get(0));
        assertSame(mCells[1], mClicked.get(1));
        assertSame(mRows[2], mClicked.get(2));
    }

    @Test
    public void dragScrollsWithinTheContentAndClicksNothing() {
        ScheduleView view = newLaidOutView(5000);
        // 1000 content wide in a 298 wide cell area.
        assertEquals(702, view.getScrollX());

        // Pressed on the channel of row 2, then dragged 100 to the right.
        touch(view, MotionEvent.ACTION_DOWN, 50, 160);
        // Two moves of 50 each drag the content 100 to the right.
        touch(view, MotionEvent.ACTION_MOVE, 100, 160);
        touch(view, MotionEvent.ACTION_MOVE, 150, 160);
        touch(view, MotionEvent.ACTION_UP, 150, 160);

        // Dragging right lowers the scroll from 702 to 602.
        assertEquals(602, view.getScrollX());
        // The press on the row indicator became a drag, so no indicator click is reported.
        assertEquals(0, mClicked.size());
    }
}
