/*
 * Shows a settings list as a popup placed below an anchor view, with a footer row holding the
 * device id and app version read from DeviceManager. The constructors read popup sizes from
 * resources and style the inherited popup. showPopup then uses those sizes so the popup's
 * indicator sits under the anchor's horizontal centre. Item clicks pass through WrappedListener,
 * which drops clicks on the last row.
 */
package com.garlavo.android.snlive.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.manager.DeviceManager;

/**
 * SettingsView
 */
public class SettingsView extends BasePopupListView {

    /**
     * Distance from the popup's left edge to its indicator: the popup width minus the indicator's
     * inset from the right edge.
     */
    private int mPopupIndicatorLeft;
    private int mPopupWidth;
    private int mPopupMarginTop;

    public SettingsView(Context context) {
        super(context);
        initialize(context);
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    private void initialize(Context context) {
        Resources res = context.getResources();
        int width = res.getDimensionPixelSize(R.dimen.main_settings_popup_width);
        int marginTop = res.getDimensionPixelSize(R.dimen.main_settings_popup_marin_top);
        int indicatorRight = res.getDimensionPixelSize(R.dimen.main_settings_popup_indicator_right);
        mPopupWidth = width;
        mPopupMarginTop = marginTop;
        // Example: width 300 and inset 40 give an indicator 260 pixels from the popup's left edge.
        mPopupIndicatorLeft = width - indicatorRight;

        mPopup.setAnimationStyle(R.style.PopupAnimation);
        mPopup.setBackgroundDrawable(res.getDrawable(R.drawable.main_settings_popup_background));

        initVersion(context);
    }

    private void initVersion(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view so its layout params resolve, but not attached (false);
        // addFooterView attaches it as the last row.
        View footerView = inflater.inflate(R.layout.main_settings_item_version_tablet, this, false);
        DeviceManager dm = DeviceManager.getInstance();
        TextView textDeviceId = (TextView) footerView.findViewById(R.id.main_settings_item_device_id);
        textDeviceId.setText(dm.getDeviceId());
        TextView textAppVersion = (TextView) footerView.findViewById(R.id.main_settings_item_version);
        textAppVersion.setText(dm.getAppVersionName());
        addFooterView(footerView);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Every listener reaching the list is wrapped, so no caller sees footer clicks; a null
        // listener stays null and clears the listener.
        super.setOnItemClickListener(WrappedListener.newInstance(listener));
    }

    @Override
    public void showPopup(View anchor) {
        // While the popup is already showing, nothing happens, so a repeated call neither moves
        // nor re-shows it.
        if (!isShowingPopup()) {
            anchor.getLocationOnScreen(TEMP_LOCATION);

            // Lines the indicator up with the anchor's centre. Example: anchor at x 500 and 60
            // wide, with indicator offset 260, gives popupLeft 270, putting the indicator at 530.
            int popupLeft = TEMP_LOCATION[0] + anchor.getWidth() / 2 - mPopupIndicatorLeft;
            int popupTop = TEMP_LOCATION[1] + anchor.getHeight() + mPopupMarginTop;

            // The inherited popup is reset with this width and margin before it is shown at the
            // computed screen position.
            resetPopup(anchor, mPopupWidth, mPopupMarginTop);
            mPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, popupLeft, popupTop);
        }
    }

    /**
     * Ignores clicks on the last row (the version footer).
     */
    private static class WrappedListener implements AdapterView.OnItemClickListener {

        static WrappedListener newInstance(AdapterView.OnItemClickListener listener) {
            return (listener != null ? new WrappedListener(listener) : null);
        }

        private final AdapterView.OnItemClickListener mListener;

        private WrappedListener(AdapterView.OnItemClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null) {
                Adapter adapter = parent.getAdapter();
                // Rows 0 to count - 2 pass through and the last row, count - 1, is dropped; with
                // an empty adapter the bound is -1 and nothing passes.
                if (position < adapter.getCount() - 1) {
                    mListener.onItemClick(parent, view, position, id);
                }
            }
        }
    }


}
