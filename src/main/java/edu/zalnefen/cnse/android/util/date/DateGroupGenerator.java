package edu.zalnefen.cnse.android.util.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p> DateGroupGenerator can be used to group date(s) into a set of predetermined groups.</p>
 *
 */
public class DateGroupGenerator {
    // Comparator to compare Group(s)
    private static final Group.Comparator GROUP_COMPARATOR = new Group.Comparator();

    /**
     * These boundaries are computed once from the constructor's time, so an instance only groups
     * correctly relative to that moment.
     */
    private final long currentTimeMillis;
    private final long startOfDayMillis;
    private final long startOfYesterdayMillis;
    private final long startOfWeekMillis;
    private final long startOfLastWeekMillis;
    private final long startOfMonthMillis;
    private final long startOfLastMonthMillis;
    private final long startOfYearMillis;

    /**
     * <p> Instantiate and calculate values based on current time.</p>
     * @param currentTimeMillis Current time which a set of date(s) will be grouped.
     */
    public DateGroupGenerator(long currentTimeMillis) {
        // Updates current time
        this.currentTimeMillis = currentTimeMillis;

        // Gets start of day
        Calendar startOfDay = new GregorianCalendar();
        // GregorianCalendar uses the default time zone, so every boundary below is a local
        // midnight.
        startOfDay.setTime(new Date(currentTimeMillis));
        startOfDay.set(Calendar.MILLISECOND, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDayMillis = startOfDay.getTimeInMillis();


        // Gets start of yesterday
        final GregorianCalendar startOfWeek = (GregorianCalendar) startOfDay.clone();
        // The calendar is lenient, so day 0 rolls back into the previous month; for example, March
        // 1 becomes February 28 or 29. startOfDay is changed here, which is why today's midnight
        // was cloned first.
        startOfDay.set(Calendar.DAY_OF_MONTH, startOfDay.get(Calendar.DAY_OF_MONTH) - 1);
        startOfYesterdayMillis = startOfDay.getTimeInMillis();

        // Gets start of this week
        Calendar startOfThisWeek = (GregorianCalendar) startOfWeek.clone();
        // This moves to the default locale's first day of the week within the current week. If
        // today is that day, this equals startOfDayMillis.
        startOfThisWeek.set(Calendar.DAY_OF_WEEK, startOfThisWeek.getFirstDayOfWeek());
        startOfWeekMillis = startOfThisWeek.getTimeInMillis();

        // Gets start of last week
        startOfThisWeek.set(Calendar.DAY_OF_MONTH, startOfThisWeek.get(Calendar.DAY_OF_MONTH) - 7);
        // This is exactly seven days before the start of this week, with month rollover handled by
        // leniency.
        startOfLastWeekMillis = startOfThisWeek.getTimeInMillis();

        // Gets start of this month
        startOfWeek.set(Calendar.DAY_OF_MONTH, 1);
        // startOfWeek still holds today's midnight because only its clones were moved, so day 1
        // gives midnight on the 1st of this month.
        startOfMonthMillis = startOfWeek.getTimeInMillis();

        // Gets start of last month
        Calendar lastMonthCalendar = (GregorianCalendar) startOfWeek.clone();
        // In January, month -1 rolls back to December of the previous year.
        lastMonthCalendar.set(Calendar.MONTH, lastMonthCalendar.get(Calendar.MONTH) - 1);
        startOfLastMonthMillis = lastMonthCalendar.getTimeInMillis();

        // Gets start of this year
        startOfWeek.set(Calendar.DAY_OF_YEAR, 1);
        // startOfWeek now sits in this month, and day-of-year 1 gives midnight on January 1.
        startOfYearMillis = startOfWeek.getTimeInMillis();
    }

    /**
     * <p> Finds and returns a predetermined group which given date/time fits based
     * on current time given in class constructor.</p>
     *
     * Any zero or negative date/time are marked as Group.RECENT
     *
     * @param millis Date/time to be placed in a predetermined group.
     * @return Group of which the given date/time fits into.
     */
    public Group getGroup(long millis) {
        // Non-positive values return early, before any range check.
        if (millis <= 0) {
            return Group.RECENT;
        }

        // Times after the constructor's "now" are never placed in a real bucket.
        if (millis > currentTimeMillis) {
            return Group.ERROR;
        }

        // The checks run from the newest boundary to the oldest, and the first match wins. The
        // comparisons are strict, so a time exactly at a boundary falls into the older group; for
        // example, millis == startOfDayMillis gives YESTERDAY.
        if (millis > startOfDayMillis)      return Group.TODAY;
        if (millis > startOfYesterdayMillis)return Group.YESTERDAY;
        if (millis > startOfWeekMillis)     return Group.THIS_WEEK;
        if (millis > startOfLastWeekMillis) return Group.LAST_WEEK;
        if (millis > startOfMonthMillis)    return Group.THIS_MONTH;
        if (millis > startOfLastMonthMillis)return Group.LAST_MONTH;
        if (millis > startOfYearMillis)     return Group.THIS_YEAR;

        return Group.OLDER;
    }

    /**
     * Merges two groups.
     *
     * @param a One of two groups to be merged.
     * @param b One of two groups to be merged.
     * @return Inclusive form of the oldest Group of the two.
     */
    public static Group mergeGroup(Group a, Group b) {
        // compare() is positive when b has the higher ordinal, meaning b is older. The older group
        // is widened; for example, TODAY with LAST_WEEK gives LAST_2_WEEKS.
        if (GROUP_COMPARATOR.compare(a, b) > 0) {
            return b.getGroupInclusive();
        }

        return a.getGroupInclusive();
    }


    /**
     * <p> Group(s) are buckets of which the date/time fits as determined by a
     * DateGroupGenerator instance.</p>
     *
     */
    public enum Group {
        /** Processing returned an abnormal date/time or group. */
        ERROR,
        /* Date/time is recent and has yet to be processed. */
        RECENT,
        /** Date/time happened today. */
        TODAY,
        /** Date/time happened yesterday. */
        YESTERDAY,
        /** Special states for merging group results. Almost the same as YESTERDAY. */
        LAST_2_DAYS,
        /** Date/time happened during this week. */
        THIS_WEEK,
        /** Date/time happened last week. */
        LAST_WEEK,
        /** Special states for merging group results. Almost the same as LAST_WEEK. */
        LAST_2_WEEKS,
        /** Date/time happened this month. */
        THIS_MONTH,
        /** Date/time happened last month. */
        LAST_MONTH,
        /** Special states for merging group results. Almost the same as LAST_MONTH. */
        LAST_2_MONTHS,
        /** Date/time happened this year. */
        THIS_YEAR,
        /** Date/time happened older than this year. */
        OLDER;

        /**
         * Special states for merging group results.
         *
         * @return The inclusive merge state for YESTERDAY, LAST_WEEK and LAST_MONTH; otherwise
         * the current group.
         */
        public Group getGroupInclusive() {
            // Each inclusive state is declared right after its base group, and contains() relies
            // on that ordinal order.
            switch (this) {
                case YESTERDAY:
                    return LAST_2_DAYS;
                case LAST_WEEK:
                    return LAST_2_WEEKS;
                case LAST_MONTH:
                    return LAST_2_MONTHS;
                default:
                    return this;
            }
        }

        /**
         * Determines if a Group is contained given another group.
         *
         * @param other Group to be compared to.
         * @return True if contained.
         */
        public boolean contains(Group other) {
            // YESTERDAY.contains(TODAY) widens to LAST_2_DAYS (4), and 4 >= 2 is true. ERROR and
            // RECENT are contained by every group. Reordering the constants changes this result
            // and mergeGroup.
            return getGroupInclusive().ordinal() >= other.ordinal();
        }


        /**
         * Private comparator class implementation for comparing Group(s).
         */
        private static class Comparator implements java.util.Comparator<Group> {

            @Override
            public int compare(Group left, Group right) {
                // The ordinals are small, so the subtraction cannot overflow. Sorting with this
                // comparator puts the oldest groups first.
                return right.ordinal() - left.ordinal();
            }
        }
    }
}
