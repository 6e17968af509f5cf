/*
 * Maps a single bit-flag time unit to an alarm repeat interval in milliseconds, using the
 * AlarmManager interval constants as the base for every unit.
 */
package jp.co.cyvitec.plugin;

import android.app.AlarmManager;

public class CalendarUnit
{
    public static final int NONE   = 0;
    
    /**
     * Each unit is a distinct single bit, so a combined value such as DAY | HOUR matches no case
     * below and yields UNDEFINED.
     */
    public static final int DAY    = 1 << 4;
    public static final int HOUR   = 1 << 5;
    public static final int MINUTE = 1 << 6;
    public static final int SECOND = 1 << 7;
    public static final int WEEK   = 1 << 8;
    
    public static final long UNDEFINED = 0; 
    
    
    /** 
     * calculate repeat interval.
     * @param unit 
     * @return unit are invalid, return 0.
     */
    public static long getRepeatIntervalMillis(final int unit)
    {
        long ret = UNDEFINED;
        
        // Any value not exactly one unit, including NONE, falls through and returns 0.
        switch (unit)
        {
            case DAY: 
                ret = AlarmManager.INTERVAL_DAY;
                break;
                
            case HOUR: 
                ret = AlarmManager.INTERVAL_HOUR;
                break;
                
            case MINUTE: 
                // One hour (3,600,000 ms) divided by 60 gives 60,000 ms; dividing by 60 again at
                // SECOND gives 1,000 ms.
                ret = AlarmManager.INTERVAL_HOUR / 60;
                break;

            case SECOND: 
                ret = AlarmManager.INTERVAL_HOUR / 60 / 60;
                break;
                
            case WEEK: 
                ret = AlarmManager.INTERVAL_DAY * 7;
                break;
        }

        return ret;
    }
    
}
