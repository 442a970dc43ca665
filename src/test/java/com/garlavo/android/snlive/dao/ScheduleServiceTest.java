/*
 * Writes a small schedule feed to a temporary file and loads it through ScheduleService, whose
 * fields are set directly: the feed as a file URI, the Toronto zone and a width. The feed has
 * three items on channel 1 that share every attribute except their start: one has only su, one
 * only sl, and one has both. Only one EPG is loaded, and its start is the sl of the item that has
 * both.
 */
package com.garlavo.android.snlive.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garlavo.android.snlive.bean.Schedule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reading the schedule feed: an item it can't place in time is skipped, the rest of the day still loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleServiceTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void itemsWithoutALocalOrAGmtStartAreSkipped() throws Exception {
        // rest closes each item with the same duration, title and episode attributes, so the items
        // differ only in su and sl.
        String rest = " d=\"60\" t=\"News\" e=\"Late Edition\" ed=\"Daily\"/>";
        File feed = mFolder.newFile("epg.xml");
        Files.write(feed.toPath(), ("<epgs><EPG channelId=\"1\">"
                + "<item su=\"2026-12-17T05:00:00.000\"" + rest
                + "<item sl=\"2026-12-17T01:00:00.000\"" + rest
                + "<item sl=\"2026-12-17T02:00:00.000\" su=\"2026-12-17T07:00:00.000\"" + rest
                + "</EPG></epgs>").getBytes(StandardCharsets.UTF_8));
        ScheduleService service = new ScheduleService();
        service.feed = feed.toURI().toString();
        service.timeZone = TimeZone.getTimeZone("America/Toronto");
        service.width = 2400;

        // Takes the EPGs of the first schedule loaded from the feed.
        Schedule.EPG[] epgs = service.loadSchedules()[0].epgs;
        assertEquals(1, epgs.length);
        // 02:00 in Toronto in December is 07:00 UTC, the same instant as that item's su value.
        assertEquals(LocalDateTime.of(2026, 12, 17, 2, 0).atZone(ZoneId.of("America/Toronto")).toInstant().toEpochMilli(),
                epgs[0].startTime);
    }
}
