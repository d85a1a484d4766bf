package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a count-up timer.
 */
public class TimerFragment extends Fragment {
    /** The tag used for logging */
    public static final String LOG_TAG = "TimerFragment";

    /** The update interval, in milliseconds, for the counter when animated. */
    public static final long UPDATE_INTERVAL_ANIMATION = 100;

    /** Views for displaying the time */
    private View wrapperView;
    private TextView secondsViewTens;
    private TextView secondsViewOnes;
    private TextView minutesSeparator;
    private TextView minutesViewTens;
    private TextView minutesViewOnes;
    private TextView hoursSeparator;
    private TextView hoursViewTens;
    private TextView hoursViewOnes;
    private TextView negativeText;

    /** TextView shadow settings */
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;

    /**
     * Whether or not there is text to show when the timer fragment negative. Initially set to
     * false, and then set to true when this is set via {@link #setNegativeText(CharSequence)}.
     */
    private boolean hasNegativeText = false;

    /** Width of each character, in pixels. */
    private int charWidth;

    /** The timer to animate counter changes. */
    private Timer counterAnimationTaskTimer;

    /** The current duration in seconds. */
    private long duration = -1;
    /**
     * The duration in seconds before the latest update. Used as the starting point of an animated
     * update.
     */
    private long previousDuration = -1;
    /** The current duration rendered in seconds. */
    private long animatingDuration = -1;
    /**
     * Flag to determine if an update was skipped. This allows the next update to apply if it was
     * not going to be animated anyways.
     */
    private boolean updateSkipped = false;

    /** The default text style for text. This is used if none is explicitly set. */
    private int textStyleResId = R.style.TextAppearance_Cogi_SessionTimer;

    /** True if some of the shadow params have been set; otherwise, false. */
    private boolean hasSetShadow = false;

    public TimerFragment() {}

    /**
     * onCreate resets charWidth to the default dimension. A width passed to setTextStyle before
     * this point is replaced, but the style id is kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the default char width that works for the default text style
        charWidth = (int)getActivity().getResources().getDimension(
                R.dimen.snapshot_session_timer_time_width);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_timer, null);

        wrapperView = root.findViewById(R.id.timer_wrapper);
        hoursViewTens = (TextView) wrapperView.findViewById(R.id.session_timer_hours_tens);
        hoursViewOnes = (TextView) wrapperView.findViewById(R.id.session_timer_hours_ones);
        hoursSeparator = (TextView) wrapperView.findViewById(R.id.session_timer_hours_separator);
        minutesViewTens = (TextView) wrapperView.findViewById(R.id.session_timer_minutes_tens);
        minutesViewOnes = (TextView) wrapperView.findViewById(R.id.session_timer_minutes_ones);
        minutesSeparator = (TextView) wrapperView.findViewById(R.id.session_timer_minutes_separator);
        secondsViewTens = (TextView) wrapperView.findViewById(R.id.session_timer_seconds_tens);
        secondsViewOnes = (TextView) wrapperView.findViewById(R.id.session_timer_seconds_ones);

        negativeText = (TextView)root.findViewById(R.id.negative_text);
        negativeText.setVisibility(View.GONE);

        // The views exist now, so the style, width and any shadow set earlier are applied here.
        updateLayout();

        // Init the counter with a negative duration so the negative state is shown.
        update(-1, false);

        return root;
    }

    /**
     * Sets the the text style for the timer fragment.
     *
     * @param style the resource id of the text appearance.
     * @param charWidth the width of the characters.
     */
    public void setTextStyle(int style, int charWidth) {
        this.textStyleResId = style;
        this.charWidth = charWidth;
        updateLayout();
    }

    /**
     * Set the shadow property for all text views.
     *
     * @see TextView#setShadowLayer(float, float, float, int)
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        hasSetShadow = true;
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;

        updateLayout();
    }

    /**
     * Sets the text for the negative view. If the text is empty, no negative text is shown.
     *
     * @param text the text for the negative view.
     */
    public void setNegativeText(CharSequence text) {
        // Needs onCreateView to have run, since negativeText is only assigned there. Empty text
        // keeps the old text but hides the view. Visibility only changes with the next posted
        // update.
        if (TextUtils.isEmpty(text)) {
            hasNegativeText = false;
        } else {
            hasNegativeText = true;
            negativeText.setText(text);
        }
    }

    /**
     * Returns the current duration.
     *
     * @return the current duration, in seconds.
     */
    public long getCurrentDuration() {
        // This is the target value. During an animation the display may still lag behind it. After
        // a skipped update it is the value still shown, not the one last passed in.
        return duration;
    }

    /**
     * Sets the time to dispay. If a negative number is given, the negative text is shown. The time,
     * if positive, is displayed as hours:minutes:seconds. The hours is omited if there is no value
     * greater than 0.
     *
     * @param durationSeconds The new value to show for the counter, or negative if the negative
     *  text should be shown.
     *
     * @param animate whether to animate the change of the values or not.
     */
    public void update(final long durationSeconds, boolean animate) {
        // If there is an animation running, do not trigger a call or set the duration.
        if (counterAnimationTaskTimer != null) {
            // Updates that arrive while an animation runs are dropped, not queued; duration stays
            // at the animation's target.
            return;
        }

        // Set the previous duration to the current duration so that an animation to the new update
        // is able to be calculated.
        previousDuration = duration;
        // Make sure the new value is set.
        duration = durationSeconds;

        // First check that the update is positive
        if (duration >= 0) {
            // Now, check if an animation is needed by comparing the previous duration and the new
            // duration. If the previous update was skipped, make sure an animation is not shown.
            boolean needsAnimation = (duration - previousDuration > 2);
            // Only forward jumps of more than 2 s count. From 58 to 62 is a jump of 4. A step of 1
            // or 2, or any drop such as 62 to 10, never animates. previousDuration starts at -1,
            // so a first real value of 300 is a jump of 301.
            if (animate && needsAnimation) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "animation required from: " + previousDuration + " to: " + duration);
                }
                // The animation starts from the old value. CounterAnimationTask then moves
                // animatingDuration toward duration every UPDATE_INTERVAL_ANIMATION ms.
                animatingDuration = previousDuration;
                counterAnimationTaskTimer = new Timer("counterTimerAnimationTask", true);
                counterAnimationTaskTimer.scheduleAtFixedRate(new CounterAnimationTask(), 0,
                        UPDATE_INTERVAL_ANIMATION);
            } else if (needsAnimation && !updateSkipped) {
                // An animation is not needed, but one should be to prevent masked transitions of
                // the time. (ex. 00:00:00 to 00:01:00) Keep the previous duration and let the
                // future update take care of the tranition.
                updateSkipped = true;
                // Only one update in a row is held back. For example, -1 is shown and 300 arrives
                // without animation: that call is skipped and -1 is reposted. The next call, say
                // 301, is still a jump, but updateSkipped is set, so it applies directly.
                duration = previousDuration;
            } else {
                // Allow the next update to apply
                updateSkipped = false;
            }
        } else {
            // Allow the next update to apply
            updateSkipped = false;
        }

        // Post an update with duration rather than animatingDuration. The UI needs to be updated
        // either way; the animation timer posts its own intermediate updates.
        postCounterUpdate(duration);
    }

    /**
     * Updates the font layout. This should always be called after modifying any font param. It has
     * no effect until the views are created in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    private void updateLayout() {
        // hoursViewTens serves as the check that onCreateView has run, since all the views are
        // assigned together there.
        if (hoursViewTens != null) {
            // Set up the char width for all views.
            hoursViewTens.setWidth(charWidth);
            hoursViewOnes.setWidth(charWidth);
            minutesViewTens.setWidth(charWidth);
            minutesViewOnes.setWidth(charWidth);
            secondsViewTens.setWidth(charWidth);
            secondsViewOnes.setWidth(charWidth);

            FragmentActivity activity = getActivity();

            // Update the text appearance.
            hoursViewTens.setTextAppearance(activity, textStyleResId);
            hoursViewOnes.setTextAppearance(activity, textStyleResId);
            hoursSeparator.setTextAppearance(activity, textStyleResId);
            minutesViewTens.setTextAppearance(activity, textStyleResId);
            minutesViewOnes.setTextAppearance(activity, textStyleResId);
            minutesSeparator.setTextAppearance(activity, textStyleResId);
            secondsViewTens.setTextAppearance(activity, textStyleResId);
            secondsViewOnes.setTextAppearance(activity, textStyleResId);
            negativeText.setTextAppearance(activity, textStyleResId);

            // Apply the shadow params only if they have been set.
            if (hasSetShadow) {
                // Applied after the text appearance, so these values are the last ones set on each
                // view.
                hoursViewTens.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                hoursViewOnes.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                hoursSeparator.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                minutesViewTens.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                minutesViewOnes.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                minutesSeparator.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                secondsViewTens.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                secondsViewOnes.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
        }
    }

    /**
     * Posts an update of the counter on the UI. This is expected to be called from a non UI thread,
     * but used to post the update on the UI.
     *
     * @param timerUpdateDuration the duration of the timer in seconds.
     */
    private void postCounterUpdate(final long timerUpdateDuration) {
        // Always posted to the view's thread, because this also runs from the animation Timer's
        // thread. Needs wrapperView, so update must not be called before onCreateView.
        wrapperView.post(new Runnable() {
            @Override
            public void run() {
                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "wrapperView.post(): " + timerUpdateDuration);
                }
                // Negative values hide the digits. The negative text shows only if one was set.
                if (timerUpdateDuration < 0) {
                    wrapperView.setVisibility(View.GONE);
                    if (hasNegativeText) {
                        negativeText.setVisibility(View.VISIBLE);
                    } else {
                        negativeText.setVisibility(View.GONE);
                    }
                } else {
                    negativeText.setVisibility(View.GONE);

                    long hours;
                    long minutes;
                    long seconds;
                    // From one hour up, minutes always show two digits: 3725 s shows 1:02:05 and
                    // 37230 s shows 10:20:30.
                    if ((timerUpdateDuration / 3600) > 0) {
                        hoursViewOnes.setVisibility(View.VISIBLE);
                        hoursSeparator.setVisibility(View.VISIBLE);
                        hours = timerUpdateDuration / 3600;
                        if (hours > 9) {
                            hoursViewTens.setVisibility(View.VISIBLE);
                            // From 100 hours the tens view holds more than one digit: 123 h gives
                            // "12" and "3".
                            hoursViewTens.setText(Long.toString(hours / 10));
                            hoursViewOnes.setText(Long.toString(hours % 10));
                        } else {
                            hoursViewTens.setVisibility(View.GONE);
                            hoursViewOnes.setText(Long.toString(hours));
                        }

                        minutes = (timerUpdateDuration % 3600) / 60;
                        minutesViewTens.setVisibility(View.VISIBLE);
                        minutesViewTens.setText(Long.toString(minutes / 10));
                        minutesViewOnes.setText(Long.toString(minutes % 10));

                        seconds = timerUpdateDuration % 60;
                        secondsViewTens.setText(Long.toString(seconds / 10));
                        secondsViewOnes.setText(Long.toString(seconds % 10));
                    } else {
                        // Below an hour the hour views are hidden and minutes lose the leading
                        // zero: 125 s shows 2:05 and 605 s shows 10:05. Seconds always keep two
                        // digits.
                        hoursViewTens.setVisibility(View.GONE);
                        hoursViewOnes.setVisibility(View.GONE);
                        hoursSeparator.setVisibility(View.GONE);

                        minutes = (timerUpdateDuration % 3600) / 60;
                        if (minutes > 9) {
                            minutesViewTens.setVisibility(View.VISIBLE);
                            minutesViewTens.setText(Long.toString(minutes / 10));
                            minutesViewOnes.setText(Long.toString(minutes % 10));
                        } else {
                            minutesViewTens.setVisibility(View.GONE);
                            minutesViewOnes.setText(Long.toString(minutes % 10));
                        }

                        seconds = timerUpdateDuration % 60;
                        secondsViewTens.setText(Long.toString(seconds / 10));
                        secondsViewOnes.setText(Long.toString(seconds % 10));
                    }

                    // Shown last, so the digits are already set when the wrapper reappears after a
                    // negative state.
                    wrapperView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Animates the duration update.
     */
    private class CounterAnimationTask extends TimerTask {

        @Override
        public void run() {
            // Each tick covers a tenth of the remaining gap, at least 1 s, so the count slows near
            // the target. From 0 to 600 the steps are 60, 54, 48 and so on, ending with steps of
            // 1. A step never exceeds the gap, so the last value posted equals duration exactly.
            if (animatingDuration < duration) {
                long step = Math.max((duration - animatingDuration) / 10, 1);
                animatingDuration += step;
                postCounterUpdate(animatingDuration);
            } else {
                // Stop the task
                this.cancel();

                // The task clears counterAnimationTaskTimer itself. update accepts new values
                // again only once it is null.
                counterAnimationTaskTimer.purge();
                counterAnimationTaskTimer.cancel();
                counterAnimationTaskTimer = null;
            }
        }
    }
}
