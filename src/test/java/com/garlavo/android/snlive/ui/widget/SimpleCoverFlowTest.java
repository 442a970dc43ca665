/*
 * Tests SimpleCoverFlow's item heights where the selection changes, the re-layout of item content
 * that requests a layout, and whether SimpleLoopCoverFlow shows items added to its adapter. Each
 * test configures item sizes and lays the flow out at a fixed 800x400.
 */
package com.garlavo.android.snlive.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleCoverFlowTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Backed by a mutable ArrayList so that add() works; a list from Arrays.asList alone would
     * throw UnsupportedOperationException.
     */
    private final ArrayAdapter<String> mAdapter = new ArrayAdapter<>(mContext,
            android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e")));

    // Items 200x250 selected and 100x50 otherwise, in an 800x400 view.
    private static void setUp(SimpleCoverFlow flow, ArrayAdapter<String> adapter) {
        flow.setConfiguration(new SimpleCoverFlow.SCFConfiguration.Builder().setMaxItemWidth(200)
                .setMaxItemHeight(250).setMinItemWidth(100).setMinItemHeight(50).build());
        flow.setAdapter(adapter);
        layout(flow);
    }

    private static void layout(View flow) {
        flow.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        flow.layout(0, 0, 800, 400);
    }

    @Test
    public void selectedAndNeighbourHeightsMeetAtTheWindowEdge() {
        SimpleCoverFlow flow = new SimpleCoverFlow(mContext);
        setUp(flow, mAdapter);
        // Centre x 400 - 150 = 250 is the left edge of item 2's window.
        flow.scrollTo(-150, 0);

        // At that scroll item 2 is selected.
        assertEquals(2, flow.getSelection());
        // The children at indexes 1 and 2 measure the same height, so heights meet without a jump
        // as the selection passes the edge.
        assertEquals(flow.getChildAt(1).getMeasuredHeight(), flow.getChildAt(2).getMeasuredHeight());
    }

    @Test
    public void contentThatRequestsLayoutIsLaidOutAgain() {
        SimpleCoverFlow flow = new SimpleCoverFlow(mContext);
        final FrameLayout content = new FrameLayout(mContext);
        final View inner = new View(mContext);
        content.addView(inner, new FrameLayout.LayoutParams(10, 10));
        // getView always returns the same content view.
        setUp(flow, new ArrayAdapter<String>(mContext, 0, Arrays.asList("a")) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return content;
            }
        });

        // Changing inner's layout params requests a layout from within the flow's content.
        inner.setLayoutParams(new FrameLayout.LayoutParams(40, 40));
        layout(flow);

        // A width of 40 rather than 10 shows the content was measured and laid out again.
        assertEquals(40, inner.getWidth());
    }

    @Test
    public void loopShowsItemsAddedToTheAdapter() {
        SimpleLoopCoverFlow flow = new SimpleLoopCoverFlow(mContext);
        setUp(flow, mAdapter);
        // ArrayAdapter.add notifies observers, so the loop must pick up the new item without
        // another layout call.
        mAdapter.add("f");

        // Three children per item are expected: 6 × 3 = 18 once "f" is added.
        assertEquals(6 * 3, flow.getChildCount());
    }
}
