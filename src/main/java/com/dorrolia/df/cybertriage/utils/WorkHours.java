/*
 * Sorts a time into work hours or after hours in the user's preferred timezone and returns the
 * matching icon key.
 */
package com.dorrolia.df.cybertriage.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Work hours utility ! 
 */
public class WorkHours {
    
    /**
     * Hours 7 through 18 count as work hours; from 19:00 on is after hours.
     */
    final static int START_HOUR = 7;
    final static int END_HOUR = 19;
    
    private static boolean isWorkHOurs(int hour) {
        return hour >= START_HOUR && hour < END_HOUR;
    }
    
    public static String getWorkHoursIcon(ZonedDateTime time) {
        ZonedDateTime local = time.withZoneSameInstant(TimestampUtil.getUserPreferredTimezone());
        return isWorkHOurs(local.getHour()) ? "workHoursIcon" : "afterHoursIcon" ;
    }

    public static String getWorkHoursIcon(Long time) {
        // GMT here only carries the instant; the other overload converts it to the user's zone.
        ZonedDateTime zt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.of("Etc/GMT"));
        return getWorkHoursIcon(zt);
    }
    
    private WorkHours() {
        //Not to be instantianted
    }
    
}
