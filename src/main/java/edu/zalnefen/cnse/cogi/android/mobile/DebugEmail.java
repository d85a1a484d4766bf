package edu.zalnefen.cnse.cogi.android.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.context.FileProvider;
import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiPrefsProvider;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/** Utility to send debug info via email.
 */
public class DebugEmail {
    private static final String LOG_TAG = "DebugEmail";

    // Arbitrary request ID used when starting an activity for a result.
    private static final int REQUEST_CODE_DEBUG_EMAIL = 1039;

    /** Sends an email with some debug data attached.  Fills in the email subject using the passed
     * in activity and user.
     * @param activity The activity that will be used to start the email send activity.
     * @param user The user currently logged in.  Used to fill email subject.
     */
    public static void sendDebugEmail(Activity activity, User user) {
        // The version name fills the subject template. It is an empty string if the package lookup
        // failed.
        String appVersion = getVersionName(activity);

        // Set the email subject.
        String subject = MessageFormat.format(activity.getString(R.string.debug_email_title),
                appVersion);
        sendDebugEmail(activity, user, subject);
    }

    /** Copies the named database file from databases to the files dir.
     * @param activity The activity that will be used to find the files dir.
     * @param src The name of the db file to copy.
     * @param dest The name of the db file in the files dir.
     */
    private static File copyDatabaseFile(Activity activity, String src, String dest) {
        // The source is read from the app's databases directory by file name alone.
        File srcFile = new File("//data/data/com.cogi.mobile/databases/" + src);
        // Any existing file with this name in the files dir is truncated and overwritten on each
        // call.
        File destFile = new File(activity.getFilesDir(), dest);

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);

            // The copy runs in 1024-byte chunks, and read returns -1 at end of stream. A 2500-byte
            // file is written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "Couldn't copy db file", e);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing one still closes the
            // other.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // The destination File is returned whether or not the copy succeeded, so its contents may
        // be empty or partial.
        return destFile;
    }

    /** Sends an email with some debug data attached.
     * @param activity The activity that will be used to start the email send activity.
     * @param user The user currently logged in.
     * @param subject The subject of the email.
     */
    public static void sendDebugEmail(Activity activity, User user, String subject) {
        // Copy the user db file into the app's internal files storage.
        File debugDbFile = copyDatabaseFile(activity, "cogi", "debug.db.cogi");

        // Copy the prefs db file into the app's internal files storage.
        File prefsDbFile = copyDatabaseFile(activity, CogiPrefsProvider.getDbName(),
                "prefs.db.cogi");

        // Use the created files from above in the email.
        final Uri debugDbInfoUri = FileProvider.getUriForFile(activity,
                "com.cogi.mobile.fileprovider", debugDbFile);
        // Both files are exposed as content URIs under the same authority so the receiving mail
        // app can read them from private storage.
        final Uri prefsDbInfoUri = FileProvider.getUriForFile(activity,
                "com.cogi.mobile.fileprovider", prefsDbFile);

        // Create a list of attachments.
        ArrayList<Uri> attachments = new ArrayList<Uri>();

        attachments.add(debugDbInfoUri);
        attachments.add(prefsDbInfoUri);

        // This mailto intent is only used to query which activities handle email. It is never
        // started itself.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", activity.getString(R.string.debug_email_to), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Using emailIntent, find all possible activities to handle the intent.
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> emailInfos = pm.queryIntentActivities(emailIntent, 0);
        final List<LabeledIntent> intents = new ArrayList<LabeledIntent>();

        // For each possible activity, create a send intent and add it to the list of email
        // resolvers.
        for (ResolveInfo info : emailInfos) {
            // SEND_MULTIPLE is used because EXTRA_STREAM carries a list of two attachment URIs.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            // Set the appropriate values in the intent.
            intent.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(
                    R.string.debug_email_to) });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_STREAM, attachments);
            // The version name is looked up again for every resolver.
            intent.putExtra(Intent.EXTRA_TEXT, getAppDebugText(getVersionName(activity), user));

            // Add the new intent to the list.
            intents.add(new LabeledIntent(intent, info.activityInfo.packageName,
                    info.loadLabel(pm), info.icon));
        }

        if (intents.isEmpty()) {
            Log.w(LOG_TAG, "No email app available.");
            return;
        }

        // Set up the chooser.
        Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1),
                activity.getString(R.string.debug_chooser_title));
        // The last resolver was removed above to be the chooser's main target. The rest are
        // offered as initial entries, each with its own label and icon.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intents.toArray(
                new LabeledIntent[intents.size()]));
        // Start the chooser app.
        activity.startActivityForResult(chooser, REQUEST_CODE_DEBUG_EMAIL);
    }

    /** Get the app's version name string.
     * @param activity The activity where the package manager can be obtained.
     */
    private static String getVersionName(Activity activity) {
        // Get app version number.
        String appVersion = "";
        try {
            // Concatenating onto "" turns a null versionName into the text "null". On lookup
            // failure the empty string is returned.
            appVersion += activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Couldn't get package info", e);
        }

        return appVersion;
    }

    /** Returns a string of debugging information about the app.
     * @param appVersion The version of the app currently running.
     * @param user The user currently logged in.
     */
    public static String getAppDebugText(String appVersion, User user) {
        // Append app version number.
        String debugText = "App version: " + appVersion;

        // Append username info.
        debugText += "\nCogi Username: ";
        try {
            // A null user or null account lands in the catch, leaving the username blank.
            debugText += user.getAccount().name;
        } catch (NullPointerException e) {
            debugText += "";
            Log.w(LOG_TAG, "No user logged in.");
        }

        // Append OS version number.
        debugText += "\nOS version: " + Build.VERSION.RELEASE;

        // Append phone type.
        debugText += "\nPhone Type: " + Build.MODEL;
        return debugText;
    }
}
