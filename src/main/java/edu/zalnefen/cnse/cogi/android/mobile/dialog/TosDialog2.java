/*
 * Builds a closeable terms-of-service dialog on top of CogiAlertDialog: it logs a screen view,
 * sets the title and a close button, shows a WebView loading the terms link as the message view,
 * then hands off to the parent.
 */
package edu.zalnefen.cnse.cogi.android.mobile.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

public class TosDialog2 extends CogiAlertDialog {

    public TosDialog2() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getContext(), "Terms of Service");

        Resources resources = getContext().getResources();
        setTitle(resources.getString(R.string.terms_of_service));
        setMessage(null);
        setCloseable(true);
        setPositiveButton(resources.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Setup the tos webview
        WebView tosWV = new WebView(getContext());
        tosWV.loadUrl(resources.getString(R.string.tos_link));
        // Zero is a fully transparent color, so the dialog's own background shows behind the page.
        tosWV.setBackgroundColor(0);
        setMessageView(tosWV);

        // Every setter above runs before this parent call.
        return super.onCreateDialog(savedInstanceState);
    }
}
