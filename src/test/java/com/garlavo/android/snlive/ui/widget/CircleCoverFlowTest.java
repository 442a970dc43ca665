/*
 * Tests CircleCoverFlow against an adapter of 100x100 views that counts how many it builds. The
 * tests cover an empty adapter, items added after setAdapter, view reuse while scrolling, and tap
 * hit-testing at the centre before and after a resize.
 */
package com.garlavo.android.snlive.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleCoverFlowTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own flow, items and build
     * count.
     */
    private final CircleCoverFlow mFlow = new CircleCoverFlow(RuntimeEnvironment.getApplication(), null);
    private final List<String> mItems = new ArrayList<>();
    /**
     * Counts only newly built views; when a convertView is passed in and reused, the count does
     * not change.
     */
    private int mBuilt;

    // 100x100 items; counts the views it builds.
    private final BaseAdapter mAdapter = new BaseAdapter() {
        public int getCount() { return mItems.size(); }
        public Object getItem(int position) { return mItems.get(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                mBuilt++;
                convertView = new View(parent.getContext());
                convertView.setLayoutParams(new Gallery.LayoutParams(100, 100));
            }
            return convertView;
        }
    };

    /**
     * Always 500 wide, so the horizontal centre stays at x 250 whatever the height.
     */
    private void layout(int height) {
        mFlow.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        mFlow.layout(0, 0, 500, height);
    }

    @Test
    public void emptyAdapterLaysOutNoItemsAndATapFindsNone() {
        mFlow.setAdapter(mAdapter);
        layout(200);
        assertEquals(0, mFlow.getChildCount());
        // (250, 100) is the centre of the 500x200 layout.
        assertEquals(AdapterView.INVALID_POSITION, mFlow.pointToPosition(250, 100));
    }

    @Test
    public void itemAddedAfterSetAdapterIsShown() {
        mItems.addAll(Arrays.asList("a", "b"));
        mFlow.setAdapter(mAdapter);
        mItems.add("c");
        mAdapter.notifyDataSetChanged();

        HashSet<Object> shown = new HashSet<>();
        // Three consecutive positions far past the item count are expected to cover all three
        // items, the added "c" included.
        for (int position = 3000; position < 3003; position++) {
            shown.add(mFlow.getItemAtPosition(position));
        }
        assertEquals(new HashSet<Object>(mItems), shown);
    }

    @Test
    public void scrollingAlongReusesTheViewsOfItemsNoLongerShown() {
        for (int i = 0; i < 10; i++) {
            mItems.add("item" + i);
        }
        mFlow.setAdapter(mAdapter);
        int position = mFlow.getSelectedItemPosition();
        // Forty steps go four times round the ten items, with a layout after each step.
        for (int step = 0; step < 40; step++) {
            mFlow.setSelection(++position);
            layout(200);
        }
        // Building no more views than there are items shows that views scrolled out of sight are
        // reused.
        assertTrue("views built: " + mBuilt, mBuilt <= mItems.size());
    }

    @Test
    public void tapAfterAResizeFindsTheMiddleItem() {
        mItems.addAll(Arrays.asList("a", "b", "c", "d", "e"));
        mFlow.setAdapter(mAdapter);
        layout(200);
        assertEquals(mFlow.getSelectedItemPosition(), mFlow.pointToPosition(250, 100));
        layout(400);
        // After the resize to height 400 the centre moves to y 200, and the tap there must still
        // hit the selected item.
        assertEquals(mFlow.getSelectedItemPosition(), mFlow.pointToPosition(250, 200));
    }
}
