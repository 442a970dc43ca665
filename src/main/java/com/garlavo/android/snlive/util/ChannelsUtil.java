/*
 * Formats channel names for display and picks the schedule entry to show for a given time.
 */
package com.garlavo.android.snlive.util;

import com.garlavo.android.snlive.bean.Channels;
import com.garlavo.android.snlive.bean.Schedule;

import java.util.Locale;

public class ChannelsUtil {

	public static final String CHANNELS_PREIX = "sn now : ";
	private static final String CHANNEL_PREFIX = "SPORTSNET";

	public static String getChannelAbbr(Channels.Channel channel){
		String abbr = channel.getName();
		if(abbr != null){
			// Removes the prefix constant wherever it appears after upper-casing, then trims; for
			// example, the prefix followed by " EAST" gives "EAST". A null name stays null.
			abbr = abbr.toUpperCase(Locale.US).replace(CHANNEL_PREFIX, "").trim();
		}
		return abbr;
	}

	public static String getFormatSeoName(Channels.Channel channel){
		String formatSeoName = channel.getSeoName();
		if(formatSeoName != null){
			formatSeoName = CHANNELS_PREIX + channel.getSeoName().toLowerCase(Locale.US);
		}
		return formatSeoName;
	}

	/**
	 * Walks the entries in array order and keeps the last one starting at or before time, stopping
	 * at the first entry that starts after it. If the very first entry starts later, that entry is
	 * returned instead. For example, entries 0-10, 10-20 and 30-40 at time 25 give 10-20. Null or
	 * empty input gives null.
	 */
	public static Schedule.EPG getCurrentEpg(Schedule schedule, long time){
		Schedule.EPG[] epgs;
		Schedule.EPG epg = null;
		if(schedule != null){
			epgs = schedule.epgs;
			if(epgs != null && epgs.length != 0){
				for(Schedule.EPG curr : epgs){
					//判断中间开始和结束的情况
					if(curr.startTime > time){
						if(epg == null){
							epg = curr;	//如果第一次找不到，就获取之后的最靠前的一个节目，其它情况视而不见
						}
						break;
					}else if(curr.endTime <= time){
						epg = curr;
						continue;
					}else if(curr.startTime <= time && curr.endTime >= time){
						epg = curr;
					}
				}
			}
		}

		return epg;
	}
}
