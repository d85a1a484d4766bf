package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.PrivacyPolicyActivity;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public abstract class PrivacyPreferences {

    public static class PhoneNumberDisclosure {
        static final String KEY = "pref_call_phone_number_disclosure";

        /**
         * Returns if user has accepted the phone number disclosure.
         * @param context current context
         * @return true if user has accepted this alert
         */
        public static boolean isAccepted(Context context) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            // The default is false, so the disclosure counts as not accepted until a choice has
            // been saved.
            return sharedPreferences.getBoolean(KEY, false);
        }

        /**
         * Sets whether or not phone number was accepted.
         * @param context current context
         * @param isAccepted whether phone number was accepted
         */
        public static void set(Context context, boolean isAccepted) {
            Preferences sharedPreferences = CogiPreferences.getPreferences(context);
            Preferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY, isAccepted);
            editor.apply();
        }

        /**
         * Creates and returns the phone disclosure alert for user. If user accepts,
         * {@link #set(Context, boolean)} will be called. Otherwise, it will set accepted to false.
         *
         * @param context current context
         * @param onPositiveClickListener listener called when user accepts
         * @return alert dialog prompting users about accepting the disclosure
         */
        @SuppressLint("InflateParams")
        public static CogiAlertDialog createDisclosureDialog(final Context context, DialogInterface.OnClickListener onPositiveClickListener) {
            CogiAlertDialog dialog = new CogiAlertDialog();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with a null parent because the dialog attaches it as its
            // message view. The lint suppression covers this.
            View view = inflater.inflate(R.layout.dialog_phone_disclosure, null);
            dialog.setTitle(context.getString(R.string.phone_disclosure_header));
            dialog.setMessageView(view);
            dialog.setCancelable(true);
            // Accepting stores true before the caller's listener runs, so the listener already
            // sees isAccepted() return true. The dialog is dismissed only after the listener
            // returns.
            dialog.setPositiveButton(context.getString(R.string.accept), (dialog1, which) -> {
                PhoneNumberDisclosure.set(context, true);
                onPositiveClickListener.onClick(dialog1, which);
                dialog1.dismiss();
            });
            // Declining stores false, which revokes an earlier acceptance. The dialog is
            // cancelable, so a cancel fires neither button and leaves the stored value unchanged.
            dialog.setNegativeButton(context.getString(R.string.decline), (dialog1, which) -> {
                PhoneNumberDisclosure.set(context, false);
                dialog1.dismiss();
            });

            // Opening the privacy policy leaves the dialog showing and stores nothing.
            view.findViewById(R.id.privacy_policy).setOnClickListener(v -> {
                context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
            });

            return dialog;
        }
    }
}
