package kr.dorsania.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * 알람 정보. One row of the alarm provider, handed between screens as the "intent.extra.alarm"
 * extra.
 */
public class AlarmInfo implements Parcelable {
    /**
     * DB ID, -1 until the alarm is saved for the first time.
     */
    public int id = -1;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    /**
     * The next alert time in millis, 0 when the alarm is off.
     */
    public long time;
    /**
     * 알람 오브젝트 순서 (AlarmObject.alarmSeq), 0 ~ 4
     */
    public int alarmseq;
    public boolean vibrate = true;
    /**
     * Set on a newly added alarm so the list slides its row in once; never stored.
     */
    public boolean animation;

    /**
     * A new alarm starts at the current time, off, without repeat days.
     */
    public AlarmInfo() {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY ranges from 0 to 23.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side alone
     * shifts every later field.
     */
    private AlarmInfo(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        alarmseq = p.readInt();
        // animation is not parceled, so a received copy always has it false.
        vibrate = p.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        // Booleans travel as the ints 1 and 0.
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        // The repeat days travel as their coded int.
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(alarmseq);
        p.writeInt(vibrate ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlarmInfo> CREATOR = new Parcelable.Creator<AlarmInfo>() {
        public AlarmInfo createFromParcel(Parcel p) {
            return new AlarmInfo(p);
        }

        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };

    /**
     * Repeat days coded in one int: bit 0 is Monday, bit 6 is Sunday; 0 rings once.
     */
    public static final class DaysOfWeek {
        private int days;

        public DaysOfWeek(int days) {
            // No masking is done: bits above 6 are kept but never appear in getBooleanArray.
            this.days = days;
        }

        public int getCoded() {
            return days;
        }

        /**
         * Index 0 is Monday, as WeekSelector shows the days.
         */
        public void set(int day, boolean set) {
            if (set) {
                // day must be 0 to 6 to name a weekday bit. Example: set(2, true) on 0 gives 4.
                days |= (1 << day);
            } else {
                days &= ~(1 << day);
            }
        }

        public boolean[] getBooleanArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                // Bit 6 lies below the sign bit, so > 0 is a plain bit test here.
                ret[i] = (days & (1 << i)) > 0;
            }
            return ret;
        }

        public boolean isRepeatSet() {
            return days != 0;
        }

        /**
         * Days from the day of c to the next repeat day, counting c's own day as 0; -1 when no
         * day repeats.
         */
        public int getNextAlarm(Calendar c) {
            if (days == 0) {
                return -1;
            }
            // Calendar counts Sunday as 1, here Monday is 0.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Sunday (1) maps to 6, Monday (2) to 0, Saturday (7) to 5.
            int dayCount = 0;
            // Example: on a Wednesday (index 2) with only Monday set, it checks 2 through 6, then
            // 0, and returns 5.
            while (dayCount < 7 && (days & (1 << ((today + dayCount) % 7))) == 0) {
                dayCount++;
            }
            return dayCount;
        }
    }
}
