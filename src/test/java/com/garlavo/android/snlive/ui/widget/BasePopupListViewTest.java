/*
 * Checks that BasePopupListView sizes its popup by measuring every adapter row with a view of that
 * row's own type, so a view recycled from a row of another type does not distort the height.
 */
package com.garlavo.android.snlive.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePopupListViewTest {

    @Test
    public void popupHeightMeasuresEachRowWithAViewOfItsOwnType() {
        final Context context = RuntimeEnvironment.getApplication();
        // showPopup is stubbed out, so only resetPopup's sizing runs.
        BasePopupListView list = new BasePopupListView(context) {
            @Override
            public void showPopup(View anchor) {
            }
        };
        // With no divider and no background, any background padding is excluded and the popup
        // height is just the sum of the row heights.
        list.setDividerHeight(0);
        list.mPopup.setBackgroundDrawable(null);
        // A 10 high header row, then a 50 high item row of another type; a recycled view is rebound.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 2; }
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int position) { return position; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new View(context);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, position == 0 ? 10 : 50));
                }
                return convertView;
            }
        });

        list.resetPopup(new View(context), 300, 0);

        // 10 + 50 = 60. If the 10-high header view were passed back for row 1, getView would keep
        // its height and the sum would be 20.
        assertEquals(60, list.mPopup.getHeight());
    }
}
