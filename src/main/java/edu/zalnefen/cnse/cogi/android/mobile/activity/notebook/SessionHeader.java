/*
 * Turns a DateGroupGenerator group into a list header whose label comes from a string resource,
 * for placement among session rows. A header never reports itself as a session. Two headers are
 * equal when their labels match ignoring case, and list lookups by indexOf rely on that.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.date.DateGroupGenerator;

class SessionHeader implements ListItem
{
    /**
     * Resolved once when the header is created, from the context passed to fromGroup.
     */
    private String title;

    private SessionHeader(String title)
    {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSession()
    {
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the labels are compared, so two groups whose label texts match ignoring case give
        // equal headers.
        if ( obj instanceof SessionHeader )
        {
            return ((SessionHeader)obj).getTitle().equalsIgnoreCase(getTitle());
        }
        return false;
    }

    /**
     * Each listed group maps to its own string resource; any group not listed gets the error
     * label.
     */
    static SessionHeader fromGroup(Context context, DateGroupGenerator.Group group)
    {
        switch (group)
        {
            case YESTERDAY:
                return new SessionHeader(context.getString(R.string.session_header_time_text_yesterday));
            case LAST_2_DAYS:
                return new SessionHeader(context.getString(R.string.session_header_time_text_last_2_days));
            case THIS_WEEK:
                return new SessionHeader(context.getString(R.string.session_header_time_text_this_week));
            case LAST_WEEK:
                return new SessionHeader(context.getString(R.string.session_header_time_text_last_week));
            case LAST_2_WEEKS:
                return new SessionHeader(context.getString(R.string.session_header_time_text_last_2_weeks));
            case THIS_MONTH:
                return new SessionHeader(context.getString(R.string.session_header_time_text_this_month));
            case LAST_MONTH:
                return new SessionHeader(context.getString(R.string.session_header_time_text_last_month));
            case LAST_2_MONTHS:
                return new SessionHeader(context.getString(R.string.session_header_time_text_last_2_months));
            case THIS_YEAR:
                return new SessionHeader(context.getString(R.string.session_header_time_text_this_year));
            case OLDER:
                return new SessionHeader(context.getString(R.string.session_header_time_text_older));
            case RECENT:
                return new SessionHeader(context.getString(R.string.session_header_time_text_recent));
            case TODAY:
                return new SessionHeader(context.getString(R.string.session_header_time_text_today));
            default:
                return new SessionHeader(context.getString(R.string.session_header_time_text_error));
        }
    }
}
