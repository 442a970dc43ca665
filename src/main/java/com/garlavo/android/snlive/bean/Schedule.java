/*
 * Schedule data for the guide view: a channel's EPG entries plus related schedules. Each EPG entry
 * carries parsed times and texts, along with computed display fields. These include the left and
 * right positions that the ScheduleView reads through the Cell interface.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.snlive.application.database.AlertDatabase;
import com.garlavo.android.snlive.ui.widget.ScheduleView;
import com.garlavo.android.snlive.util.CommonUtil;

import java.io.Serializable;
import java.util.Arrays;

public class Schedule {

    // ----------------------------------------------- [EPG] --------------------------------------------------

    public static class EPG implements ScheduleView.Cell, Serializable {

        private static final long serialVersionUID = 1138154956994059763L;

        /**
         * 唯一标识号 <br/>
         */
        public String programId;
		
		public long startTime;
		public long endTime;
		public long duration;
		
		public long startTimeGMT;
		
        public String textT;

        public String textED;
        public String textE;

        public String computedDescription;
		public String computedTitle;
        public String computedText;
        public String computedSchedulTime;
        public String computedChannelId;
        public String computedDetails;
        
        /**
         * Plain public fields that getLeft and getRight return; nothing in this class computes
         * them.
         */
        public int computedLeft;
        public int computedRight;
        
        public AlertDatabase.Alert computedAlert;
        @Override
        public int getLeft() {
			return computedLeft;
		}
		
        @Override
        public int getRight() {
			return computedRight;
		}
		
        @Override
        public boolean equals(Object o) {
            // Equality uses start, end, duration and the three text fields; programId and every
            // computed field are ignored. So two entries with different IDs but the same times and
            // texts are equal.
            if (o == this) {
                return true;
            }
            if (!(o instanceof EPG)) {
                return false;
            }
            EPG e = (EPG) o;
            if (startTime != e.startTime) {
                return false;
            }
            if (endTime != e.endTime) {
                return false;
            }
            if (duration != e.duration) {
                return false;
            }
            if (!CommonUtil.isSame(textT, e.textT)) {
                return false;
            }
            if (!CommonUtil.isSame(textE, e.textE)) {
                return false;
            }
            if (!CommonUtil.isSame(textED, e.textED)) {
                return false;
            }
            return true;
        }

    }

    // ----------------------------------------------- [Schedule] --------------------------------------------------

    public String channleId;

    /**
     * Only this array takes part in Schedule.equals.
     */
    public EPG[] epgs;

    public Schedule[] related;

    @Override
    public boolean equals(Object o) {
        // Compares epgs element by element with Arrays.equals, so two null arrays match; channleId
        // and related are ignored.
        if (o == this) {
            return true;
        }
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule e = (Schedule) o;
        if (!Arrays.equals(epgs, e.epgs)) {
            return false;
        }
        return true;
    }

}
