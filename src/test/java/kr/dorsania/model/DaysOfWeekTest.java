package kr.dorsania.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DaysOfWeekTest {
    @Test
    public void mondayIsIndexZeroAndTheCodedValueRoundTrips() {
        AlarmInfo.DaysOfWeek days = new AlarmInfo.DaysOfWeek(0);
        days.set(0, true);
        days.set(6, true);
        days.set(3, true);
        days.set(3, false);
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, days.getBooleanArray());
        assertEquals(1 | 1 << 6, days.getCoded());
        assertArrayEquals(days.getBooleanArray(), new AlarmInfo.DaysOfWeek(days.getCoded()).getBooleanArray());
    }

    @Test
    public void nextAlarmCountsDaysToTheNextRepeatDay() {
        Calendar saturday = Calendar.getInstance();
        saturday.set(2026, Calendar.DECEMBER, 12);
        AlarmInfo.DaysOfWeek mondays = new AlarmInfo.DaysOfWeek(1);
        assertEquals(2, mondays.getNextAlarm(saturday));
        assertEquals(0, new AlarmInfo.DaysOfWeek(1 << 5).getNextAlarm(saturday));
        assertEquals(-1, new AlarmInfo.DaysOfWeek(0).getNextAlarm(saturday));
    }
}
