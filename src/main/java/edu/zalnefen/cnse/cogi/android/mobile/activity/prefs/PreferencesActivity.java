/*
 * Builds a settings screen at runtime by inflating heading rows, plain preference rows and
 * checkbox rows into one container from the activity_preferences layout. A subclass calls
 * getParentView after this onCreate has set the content view, then adds rows one by one; each add
 * appends, so call order is on-screen order. Every row carries an integer code. A click hands that
 * code back through onClickPref, or wrapped in a CheckboxPrefView through onClickCheckboxPref;
 * both hooks do nothing unless a subclass overrides them.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;

public abstract class PreferencesActivity extends CogiFragmentActivity {

    // main parent view for preference groupings
    private ViewGroup parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
    }

    /**
     * Looks the container up once and caches it. A call made before setContentView finds nothing
     * and leaves parent null, so the next call simply tries the lookup again.
     */
    protected ViewGroup getParentView() {
        if (parent == null) {
            parent = findViewById(R.id.content);
        }
        return parent;
    }

    protected void inflateHeading(final LayoutInflater inflater,
                                  final ViewGroup parentView,
                                  final int headingText) {
        // Inflating with attachToRoot false still applies parentView's layout params, while the
        // explicit addView below does the attaching.
        View heading = inflater.inflate(R.layout.view_preference_heading, parentView, false);
        TextView text = heading.findViewById(R.id.title);
        text.setText(headingText);
        parentView.addView(heading);
    }

    protected void inflatePref(final LayoutInflater inflater,
                               final ViewGroup parentView,
                               final int titleText,
                               final int infoText,
                               final int code) {
        View pref = inflater.inflate(R.layout.view_preference, parentView, false);
        TextView title = pref.findViewById(R.id.title);
        TextView subtitle = pref.findViewById(R.id.subtitle);
        // A value of zero or below means no text, as with the -1 callers pass for a missing
        // summary; the view is blanked instead of passing an invalid resource id to setText.
        if (titleText > 0) {
            title.setText(titleText);
        } else {
            title.setText("");
        }
        if (infoText > 0) {
            subtitle.setText(infoText);
        } else {
            subtitle.setText("");
        }

        // handle click if overridden.
        pref.setOnClickListener(view -> onClickPref(code));
        parentView.addView(pref);
    }

    protected CheckboxPrefView inflateCheckboxPref(final LayoutInflater inflater,
                                                   final ViewGroup parentView,
                                                   final int titleText,
                                                   final int infoText,
                                                   final int code) {
        View pref = inflater.inflate(R.layout.view_preference_checkbox, parentView, false);
        TextView title = pref.findViewById(R.id.title);
        TextView subtitle = pref.findViewById(R.id.subtitle);
        AppCompatCheckBox checkbox = pref.findViewById(R.id.checkbox);
        if (titleText > 0) {
            title.setText(titleText);
        } else {
            title.setText("");
        }
        if (infoText > 0) {
            subtitle.setText(infoText);
        } else {
            subtitle.setText("");
        }

        // handle click if overridden
        CheckboxPrefView prefView = new CheckboxPrefView(checkbox, code);
        // A tap on the row goes straight to the hook. A tap on the checkbox itself first calls
        // prefView.toggle() and then reaches the same hook.
        pref.setOnClickListener(view -> onClickCheckboxPref(prefView));
        checkbox.setOnClickListener(viewSub -> {
            prefView.toggle();
            onClickCheckboxPref(prefView);
        });
        parentView.addView(pref);
        // The view is returned so the caller can keep it and set its checked state later, for
        // example when stored values are reloaded.
        return prefView;
    }

    /**
     * These are package-private no-op hooks, so only subclasses in this package can override them
     * to act on clicks by code.
     */
    void onClickCheckboxPref(CheckboxPrefView prefView) {
        // stub.
    }

    void onClickPref(final int code) {
        // stub
    }

}
