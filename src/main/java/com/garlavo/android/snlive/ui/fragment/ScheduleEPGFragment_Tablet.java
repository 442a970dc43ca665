/*
 * Renders a tablet programme guide grid in which channels are rows and programme entries are
 * cells, laid along a day timeline of 48 half-hour slots. On view creation it derives the slot
 * width from the configured time bar width and finds the current slot. It then wires an adapter
 * and a drawer into the schedule view, fetches an advertisement image, and scrolls either to a
 * saved offset or to the current slot. The base-class change callbacks all end in refreshSchedule,
 * which does nothing once the view is destroyed. The drawer caches text layouts per entry in
 * mEpgLayout, which lives from onViewCreated to onDestroyView.
 */
package com.garlavo.android.snlive.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlavo.android.common.application.extra.Extras;
import com.garlavo.android.common.connection.image.ImageFetcher;
import com.garlavo.android.common.connection.image.ImageFetchingCallback;
import com.garlavo.android.common.connection.image.ImageTask;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.K;
import com.garlavo.android.snlive.R;
import com.garlavo.android.snlive.application.config.ScheduleConfiguration;
import com.garlavo.android.snlive.application.manager.ScheduleManager;
import com.garlavo.android.snlive.application.manager.TypefaceManager;
import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;
import com.garlavo.android.snlive.ui.widget.NLScheduleView;
import com.garlavo.android.snlive.ui.widget.ScheduleView;
import com.garlavo.android.snlive.util.FragmentUtil;

public class ScheduleEPGFragment_Tablet extends ScheduleEPGFragment_Base {

    // Advertisement:
    private AdvertisementFragment.EventsListener mEventsListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity's listener receives advertisement link clicks; the reference is held
        // only between attach and detach.
        mEventsListener = (AdvertisementFragment.EventsListener) FragmentUtil.convertListener(activity);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so the fragment stops referring to the detached activity.
        mEventsListener = null;
        super.onDetach();
    }

    // The common configuration for the Schedule.
    private ScheduleConfiguration mConfig;

    // The Schedule.
    private NLScheduleView mSchedule;

    // Typeface style:
    private static final String STYLE_BOLD = "HelveticaNeueLTStd_Bd";
    private static final String STYLE_LIGHT = "HelveticaNeueLTStd_Lt";
    private static final String STYLE_NORMAL = "HelveticaNeueLTStd_Roman";

    // TypefaceManager instance:
    private static final TypefaceManager mTypefaceManager = TypefaceManager.getInstance();

    /**
     * Pixel width of one half-hour slot. Integer division drops any remainder, so a time bar width
     * of 4810 gives 100 and the last 10 pixels fall outside every slot.
     */
    private int mTimeWidth;
    /**
     * Slot index of the current time counted from the start of the current day; it is negative
     * before that start and is not capped at 47.
     */
    private int mTimeIndex;

    /**
     * One six-character label buffer in the form hh:mma, rewritten in place by drawHeader for each
     * slot so no String is built per label.
     */
    private static final char[] TIME = new char[] {'0', '0', ':', '0', '0', 'a'};
    /**
     * Text layouts for programme cells keyed by the entry's hashCode, rebuilt only when missing or
     * drawn with another colour.
     */
    private SparseArray<StaticLayout> mEpgLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_epg_tablet, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created fresh for every view and cleared in onDestroyView.
        mEpgLayout = new SparseArray<StaticLayout>();
        // Must run before loadAdvertisement, which obtains its image task from this context.
        getImageTaskContext().create();

        // Read the Configuration that common for the Schedule.
        mConfig = ScheduleConfiguration.getInstance();

        // One time slot per half hour (48 per day).
        mTimeWidth = mConfig.dimen.schedule_time_bar_width / 48;

        mSchedule = (NLScheduleView) view.findViewById(R.id.schedule_epg_view);
        mSchedule.setOnScrollChangedListener(mScrollChanged);

        Bundle arguments = getArguments();
        // A negative value means no saved scroll offset, so the current slot is used instead.
        int scrollX = arguments.getInt(Extras.key(K.SCHEDULE.POSITION));

        // The steps must run in this order: updateTime sets mTimeIndex and initComponent installs
        // the adapter before the scroll below.
        updateTime();
        initComponent();
        loadAdvertisement();

        // The view only scrolls when the current time is at or after the day start. For example,
        // mTimeIndex 20 and slot width 100 with scrollX -1 scrolls to x=2000, and a saved scrollX
        // of 650 scrolls to 650.
        if (mTimeIndex >= 0) {
            mSchedule.scrollTo(scrollX < 0 ? mTimeIndex * mTimeWidth : scrollX, 0);
        }
    }

    private ScheduleView.OnIndicatorClickListener mOnIndicatorClickListener = new ScheduleView.OnIndicatorClickListener() {

        @Override
        public void onIndicatorClick(ScheduleView view, ScheduleView.Row row) {
            // Rows come from ScheduleAdapter.getRow, so each row is a Channel and the cast holds.
            Channels.Channel channel = (Channels.Channel) row;
            playLive(channel);

        }
    };

    /**
     * Init Schedule's Component.
     */
    private void initComponent() {

        mSchedule.setOnCellClickListener(mOnCellClickListener);
        mSchedule.setOnIndicatorClickListener(mOnIndicatorClickListener);
        // Both the adapter and the drawer read mConfig, which onViewCreated sets before calling
        // this method.
        mSchedule.setAdapter(new ScheduleAdapter());
        mSchedule.setDrawer(new ScheduleDrawer());

        // The drawer also uses this header height to compute the time-label baseline.
        mSchedule.setHeaderHeight(mConfig.dimen.schedule_header_height);
        mSchedule.setIndicatorWidth(mConfig.dimen.schedule_indicator_width);
        mSchedule.setDividerWidth(mConfig.dimen.schedule_divider_width);
        mSchedule.setDividerHeight(mConfig.dimen.schedule_divider_height);
        mSchedule.setDividerColor(mConfig.color.schedule_divider);

    }

    private void loadAdvertisement() {
        View view = getView();

        ImageTask task = obtainImageTask();
        final ImageView ad = (ImageView)view.findViewById(R.id.ad);
        ad.setOnClickListener(mAdClickListener);

        // The advertisement URL comes from configuration, with the current time in milliseconds
        // passed as the timeStamp value.
        task.uri = ConfigManager.getValue("locEpgADUrl", null,
                new String[][] {{"timeStamp", String.valueOf(System.currentTimeMillis())}});
        task.view = ad;
        // Memory caching is disabled for this task, so each load goes through the fetcher again.
        task.memoryCacheMode = ImageTask.Mode.DISABLED;
        task.callback = new ImageFetchingCallback() {
            @Override
            public void onFetchingStarted(ImageTask imageTask) {
                // The advertisement stays hidden from the start of a fetch, and stays hidden on
                // cancel or failure because those callbacks do nothing.
                ad.setVisibility(View.GONE);
            }

            @Override
            public void onFetchingCanceled(ImageTask imageTask) {

            }

            @Override
            public void onFetchingFailed(ImageTask imageTask, int errCode) {
            }

            @Override
            public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
                // Ignore placeholder images of 2 pixels or less.
                if (bitmap.getWidth() * bitmap.getHeight() > 2) {
                    // The advertisement becomes visible only here. For example, a 1x2 bitmap
                    // (product 2) leaves it hidden, while a 728x90 bitmap is shown.
                    ad.setVisibility(View.VISIBLE);
                    ad.setImageBitmap(bitmap);
                }
            }
        };

        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    @Override
    public void onDestroyView() {
        // Null the Schedule:
        mSchedule = null;
        // Layouts are tied to this view's cell widths, so the next view starts with an empty
        // cache. The mSchedule null above makes later refreshes no-ops.
        mEpgLayout.clear();

        super.onDestroyView();
    }

    @Override
    protected void onTimeChanged() {
        // The index is recomputed before the redraw so the highlighted header slot follows the
        // clock.
        updateTime();
        refreshSchedule();
    }

    @Override
    protected void onChannelsChanged() {
        refreshSchedule();
    }

    @Override
    protected void onScheduleChanged() {
        refreshSchedule();
    }

    @Override
    protected void onAlertChanged() {
        refreshSchedule();
    }

    /**************************************************************************
     *
     * Schedule Operation.
     *
     **************************************************************************/

    /**
     * The OnCellClickListener instance, used to response user complete click event on Schedule's Cell.
     */
    private ScheduleView.OnCellClickListener mOnCellClickListener = new ScheduleView.OnCellClickListener() {
        @Override
        public void onCellClick(ScheduleView view, ScheduleView.Cell cell) {
            // Cells come from getCells as EPG arrays, so the cast holds.
            selectEPG((Schedule.EPG) cell);
        }
    };

    private View.OnClickListener mAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The link URL is built like the image URL, with a fresh timeStamp, and is handed to
            // the activity's listener.
            String url = ConfigManager.getValue("locEpgAD_LinkUrl", null,
                    new String[][] {{"timeStamp", String.valueOf(System.currentTimeMillis())}});
            mEventsListener.onLink(url);
        }
    };

    private NLScheduleView.OnScrollChanged mScrollChanged = new NLScheduleView.OnScrollChanged() {
        @Override
        public void onScrollChanged(int l, int t) {
            // Only the horizontal offset l goes to the base class; the vertical offset t is
            // ignored.
            notifyTimePositionChanged(l);
        }
    };

    /**
     * Refresh the Schedule.
     */
    private void refreshSchedule() {
        // mSchedule is null after onDestroyView, so change callbacks arriving later are ignored.
        if (mSchedule != null) {
            mSchedule.notifyDataSetChanged();
        }
    }

    /**************************************************************************
     *
     * adjust epgs' selection and position
     *
     **************************************************************************/

    private void updateTime() {
        // The slot is floor((now - dayStart) / 1,800,000 ms). For example, 9h45m after the day
        // start is 35,100,000 ms, which is 19.5 slots and gives 19. Math.floor on a double makes 1
        // ms before the start give -1, where integer division would give 0.
        long currentTime = getCurrentTime();

        int currentDay = ScheduleManager.getInstance().getCurrentDay();

        // convertTime's result for the current day serves as the day's start time in milliseconds.
        final long startTime = ScheduleManager.getInstance().convertTime(currentDay);
        mTimeIndex = (int) Math.floor((currentTime - startTime) / (double) ((60 * 60 * 1000) / 2));
    }

    /**************************************************************************
     *
     * Inner classes.
     *
     **************************************************************************/
    private static Paint newPaint() {
        // A plain Paint without anti-aliasing, used for the divider rectangles.
        return new Paint();
    }

    private static Paint newTextPaint() {
        return newTextPaint(STYLE_NORMAL);
    }

    private static Paint newTextPaint(final String style) {
        // Text paints are anti-aliased. If the manager has no typeface for the style, the Paint
        // keeps its default typeface.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = mTypefaceManager.getTypeface(style);
        if (tf != null) {
            paint.setTypeface(tf);
        }

        return paint;
    }

    private static int getBaseline(final int top, final int height, Paint pt) {
        Paint.FontMetrics metrics = pt.getFontMetrics();
        // FontMetrics.top is negative and bottom is positive, so this sum is bottom minus the
        // ascent extent, and the glyph span is centred in the height. For example, height 40, top
        // -10 and bottom 3 give -7, then round(47/2)=24, so the glyphs span 14 to 27.
        final float textHeight = metrics.bottom + metrics.top;
        return Math.round((height - textHeight) / 2) + top;
    }

    private static Rect getBounds_RB(final int width, final int height, final int right, final int bottom) {
        // Builds a rectangle anchored to the bottom-right of the origin, in negative coordinates,
        // for drawIcon to shift by the cell size. For example, width 20, height 10, right 5 and
        // bottom 4 give (-25,-14,-5,-4), which in a 200x60 cell becomes (175,46,195,56).
        return new Rect(-width - right, -height - bottom, -right, -bottom);
    }

    private class ScheduleAdapter extends ScheduleView.ScheduleAdapter {

        @Override
        public int getWidth() {
            // The grid is as wide as the whole time bar, which is 48 slots of mTimeWidth plus any
            // remainder.
            return mConfig.dimen.schedule_time_bar_width;
        }

        /** Return the Channels count. */
        @Override
        public int getRowsCount() {
            return getChannelsCount();
        }

        /** Return the row height for the specified position. */
        @Override
        public int getRowHeight(int position) {
            return mConfig.dimen.schedule_row_height;
        }

        /** Return the Channel instance for the specified position. */
        @Override
        public Channels.Channel getRow(int position) {
            // Delegates to the fragment's own getChannel through the outer instance.
            return ScheduleEPGFragment_Tablet.this.getChannel(position);
        }

        /** Return the EPG list for the specified position, and assign them to cells. */
        @Override
        public Schedule.EPG[] getCells(int position) {
            // The cells of a row are the programme entries the fragment returns for that row's
            // channel.
            return getEPGs(ScheduleEPGFragment_Tablet.this.getChannel(position));
        }
    }

    private class ScheduleDrawer extends ScheduleView.ScheduleDrawer {
        /** The Paint for the Schedule's horizontal and vertical divider. */
        private final Paint mDividerPT;

        /** The Paint for the Schedule's time bar. */
        private final Paint mTimePT, mTimeSelPT;

        /** The baseline value for text in time bar. */
        private final int mTimeBaseLine;

        /** The Paint for the Schedule's row. */
        private final Paint mRowPT, mRowDisPT;

        /** The Drawable for row's lock. */
        private final Drawable mRowLockDrawable;

        /** The Rect for row's lock, used to draw within draw lock. */
        private final Rect mRowLockRect;

        /** The baseline value for text in a row. */
        private final int mRowBaseLine;

        /** The Paint for the Schedule's cell. */
        private final Paint mEPGPT, mEPGDisPT;

        /** The Drawable for alert epg. */
        private final Drawable mEPGAlertDrawable;

        /** The Rect for alert, used to draw within draw alert. */
        private final Rect mEPGAlertRect;

        /**
         * All paints, baselines and icon rectangles are built once here. This needs mConfig to be
         * set and the fragment attached for getResources.
         */
        ScheduleDrawer() {
            Resources res = getResources();

            // Initialize the Paint for horizontal and vertical divider.
            mDividerPT = newPaint();
            mDividerPT.setColor(mConfig.color.schedule_divider);

            // Initialize the time text Paint.
            mTimePT = newTextPaint(STYLE_NORMAL);
            mTimePT.setFakeBoldText(true);
            mTimePT.setTextSize(mConfig.dimen.schedule_time_text_size);
            mTimePT.setColor(mConfig.color.schedule_time_text);

            mTimeSelPT = newTextPaint(STYLE_NORMAL);
            mTimeSelPT.setFakeBoldText(true);
            mTimeSelPT.setTextSize(mConfig.dimen.schedule_time_text_size);
            mTimeSelPT.setColor(mConfig.color.schedule_time_text_selected);

            // Calculate baseline for time text.
            mTimeBaseLine = getBaseline(0, mConfig.dimen.schedule_header_height, mTimePT);

            // Initialize the channel text Paint.
            TypefaceManager mTypefaceManager = TypefaceManager.getInstance();
            // The local TypefaceManager above shadows the static field. The row paints replace the
            // style typeface with the bold Univers face.
            mRowPT = newTextPaint();
            mRowPT.setTypeface(mTypefaceManager.getUniversBold());
            mRowPT.setTextSize(mConfig.dimen.schedule_channel_text_size);
            mRowPT.setColor(mConfig.color.schedule_channel_text);

            mRowDisPT = newTextPaint();
            mRowDisPT.setTypeface(mTypefaceManager.getUniversBold());
            mRowDisPT.setTextSize(mConfig.dimen.schedule_channel_text_size);
            mRowDisPT.setColor(mConfig.color.schedule_channel_text_disabled);

            // Calculate baseline for indicator text.
            mRowBaseLine = getBaseline(0, mConfig.dimen.schedule_row_height, mRowPT);

            // Initialize the channel lock Drawable and Rect.
            mRowLockDrawable = res.getDrawable(R.drawable.channels_item_locker);
            // The rectangle is kept in anchored form; drawIcon offsets it to the cell and then
            // restores it.
            mRowLockRect = getBounds_RB(
                    mConfig.dimen.schedule_channel_lock_width, mConfig.dimen.schedule_channel_lock_height,
                    mConfig.dimen.schedule_channel_lock_margin_right, mConfig.dimen.schedule_channel_lock_margin_bottom);

            mEPGPT = newTextPaint(STYLE_BOLD);
            mEPGPT.setFakeBoldText(true);
            mEPGPT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGPT.setColor(mConfig.color.schedule_epg_text);

            mEPGDisPT = newTextPaint(STYLE_LIGHT);
            mEPGDisPT.setTextSize(mConfig.dimen.schedule_epg_text_size);
            mEPGDisPT.setColor(mConfig.color.schedule_epg_text_disabled);

            // Initialize the EPG alert Drawable and Rect.
            mEPGAlertDrawable = res.getDrawable(R.drawable.schedule_epg_alerted);
            mEPGAlertRect = getBounds_RB(
                    mConfig.dimen.schedule_epg_alert_width, mConfig.dimen.schedule_epg_alert_height,
                    mConfig.dimen.schedule_epg_alert_margin_right, mConfig.dimen.schedule_epg_alert_margin_bottom);
        }

        /**
         * Nothing is drawn in the title area.
         */
        @Override
        protected void drawTitle(Canvas canvas, int width, int height, boolean pressed) {
        }

        @Override
        protected void drawIndicator(Canvas canvas, ScheduleView.Row row, boolean pressed) {
            Channels.Channel channel = (Channels.Channel) row;
            // Channels that are not enabled draw their name with the disabled colour.
            boolean enabled = isEnabled(channel);

            // Draw text.
            canvas.drawText(channel.getAttrName(),
                    mConfig.dimen.schedule_channel_margin_left, mRowBaseLine,
                    enabled ? mRowPT : mRowDisPT);

            // Draw icon.
            if (channel.getPermission() != 0) {
                // A non-zero permission marks the channel as locked, and the lock icon is drawn at
                // the indicator's bottom-right.
                drawIcon(canvas, mRowLockDrawable, mRowLockRect);
            }
        }

        @Override
        protected void drawHeader(Canvas canvas, int left, int right) {
            // Only the visible slots are drawn. For example, width 100, left 250 and right 760
            // give sc=floor(2.5)=2 and ec=ceil(7.6)=8, so slots 2 to 8 are drawn, clamped to
            // 0..47.
            final int offset = mConfig.dimen.schedule_divider_width;
            final int width = mTimeWidth;

            int sx;
            final int sc = Math.max((int) Math.floor((float) left / width), 0);
            final int ec = Math.min((int) Math.ceil((float) right / width), 47);
            sx = sc * width;

            final int baseLine = mTimeBaseLine;
            final int height = this.height;
            final int selIndex = mTimeIndex;
            final Paint pt = mTimePT;
            final Paint dividerPt = mDividerPT;
            final char[] hour = TIME;
            final int count = hour.length;
            // The label x includes the text margin. sx is moved left by the divider width so each
            // divider ends exactly at its slot boundary.
            int cx = sx + mConfig.dimen.schedule_time_text_margin_left;
            sx -= offset;
            for (int i = sc; i <= ec; ++i) {
                // Half-hour slot i -> 12-hour clock label.
                int value = i % 48 / 2;
                // Converts a slot index to a 12-hour label. For example, i=27 gives 13, then 1,
                // written as " 1:30p"; i=0 gives "12:00a"; i=25 gives "12:30p".
                value = value % 12 == 0 ? 12 : value % 12;
                boolean am = i % 48 / 2 < 12;
                hour[0] = (char) (value / 10 + 48);
                // A leading zero becomes a space, keeping every label six characters wide so the
                // labels line up.
                hour[0] = hour[0] == '0' ? ' ' : hour[0];
                hour[1] = (char) (value % 10 + 48);
                hour[3] = (i % 2 == 0) ? '0' : '3';
                hour[5] = (am) ? 'a' : 'p';
                // Only the slot holding the current time uses the selected colour.
                if (i == selIndex) {
                    canvas.drawText(hour, 0, count, cx, baseLine, mTimeSelPT);
                } else {
                    canvas.drawText(hour, 0, count, cx, baseLine, pt);
                }
                sx += width;
                cx += width;
                // No divider is drawn after the last slot, 47.
                if (i != 47) {
                    canvas.drawRect(sx, 0, sx + offset, height, dividerPt);
                }
            }
        }

        /**
         * Nothing is drawn over the grid.
         */
        @Override
        protected void drawForeground(Canvas canvas, int left, int right) {
        }

        @Override
        protected void drawCell(Canvas canvas, ScheduleView.Cell cell, ScheduleView.Row row, boolean pressed) {
            Schedule.EPG epg = (Schedule.EPG) cell;

            EPGState state = getEPGState(epg);

            // The disabled paint is used when the entry is not enabled or when its channel has a
            // non-zero permission.
            Paint pt = (state.enabled && ((Channels.Channel) row).getPermission() == 0) ? mEPGPT : mEPGDisPT;

            // The pressed background is shown only for selectable entries.
            if (pressed && state.selectable) {
                canvas.drawColor(mConfig.color.schedule_epg_background_pressed);
            }

            int closeLeft = mConfig.dimen.schedule_epg_text_margin_left;
            int hash = epg.hashCode();
            StaticLayout layout = mEpgLayout.get(hash);
            if (layout == null || layout.getPaint().getColor() != pt.getColor()) {
                // When a description exists it is joined directly after the title with no
                // separator.
                String text = epg.computedDescription != null ? epg.computedTitle + epg.computedDescription : epg.computedTitle;
                // The layout cache is keyed by epg.hashCode(). A layout built with the other paint
                // (enabled or disabled) is built again, so a state change redraws with the new
                // paint; the wrap width is kept until onDestroyView clears the cache.
                layout = new StaticLayout(text, new TextPaint(pt), width - closeLeft, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                mEpgLayout.put(hash, layout);
            }
            if (layout != null) {
                // Centres the text block vertically; for example, cell height 60 and layout height
                // 34 give top 13.
                int top = (height - layout.getHeight()) / 2;
                // The translation is undone after drawing so the alert icon below uses
                // cell-relative coordinates.
                canvas.translate(closeLeft, top);
                layout.draw(canvas);
                canvas.translate(-closeLeft, -top);
            }

            // Draw icon:
            if (state.type == EPGState.TYPE_ALERTED) {
                // Only alerted entries get the alert icon at the cell's bottom-right.
                drawIcon(canvas, mEPGAlertDrawable, mEPGAlertRect);
            }
        }

        /**
         * Moves the shared anchored rectangle to this cell's size, draws, and moves it back.
         * Without the restore, offsets would pile up across calls.
         */
        private void drawIcon(Canvas canvas, Drawable drawable, Rect rect) {
            final int height = this.height;
            final int width = this.width;
            rect.offset(width, height);
            drawable.setBounds(rect);
            drawable.draw(canvas);
            rect.offset(-width, -height);
        }
    }

}
