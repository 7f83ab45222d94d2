/*
 * Places a time in one of four six-hour windows of the day, each carrying a readable range label.
 * The time is first converted to the user's preferred timezone, so the same instant can fall in
 * different windows under different settings.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.ZonedDateTime;

public enum LogonWindow {
    MORNING("6AM-12PM"),
    AFTERNOON("12PM-6PM"),
    EVENING("6PM-12AM"),
    LATE_EVENING("12AM-6AM");
    
    private String actualWindow ;
    
    @SuppressWarnings("omit.shadowing")
    private LogonWindow(String actualWindow) {
        this.actualWindow = actualWindow;
    }
    
    public String getDescription() {
        return this.actualWindow;
    }
    
    /**
     * Hours 0-5 give LATE_EVENING, 6-11 MORNING, 12-17 AFTERNOON, and the remaining hours 18-23
     * fall to the final else as EVENING. Example: 22:30 UTC with a preferred zone of UTC+2 is
     * 00:30 local, so LATE_EVENING.
     */
    public static LogonWindow getLogonWindowFromTimeUTC(ZonedDateTime dateTime) {
        /* We need to understand the user local time for analytics */
        ZonedDateTime localTime = dateTime.withZoneSameInstant(TimestampUtil.getUserPreferredTimezone());
        
        if (localTime.getHour() >= 0 && localTime.getHour() < 6)
            return LATE_EVENING;
        else if (localTime.getHour() >= 6 && localTime.getHour() < 12)
            return MORNING;
        else if (localTime.getHour() >= 12 && localTime.getHour() < 18)
            return AFTERNOON;
        else
            return EVENING;
    }
}
