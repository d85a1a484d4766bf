package edu.zalnefen.cnse.cogi.android.mobile.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;

/**
 * A simple dialog fragment, which displays the general COGI terms of service.
 * The params can be set to customized the message shown and the title of the dialog.
 */
public class TosDialog extends AppCompatDialogFragment {
    // LOG TAG
    public static final String LOG_TAG = "TosDialog";

    /**
     * Held so the button handlers can dismiss; null until onCreateDialog runs.
     */
    private Dialog dialog;
    private CheckBox agreeCheckbox;

    /**
     * These ids are read only in onCreateDialog, so the setters take effect only when called
     * before the dialog is created.
     */
    private int titleRes = R.string.terms_of_service;
    private int posButtonRes = R.string.sub;
    private int tosRes = R.string.tos_link;

    /** The listener for the dialog. */
    private TosDialogListener listener;

    public void setListener(TosDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the resource ID for the title of the dialog.
     */
    public void setTitleResource(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Sets the resource ID for the positive button, (ex. OK. vs Submit, etc) text.
     */
    public void setPositiveButtonResource(int posButtonRes) {
        this.posButtonRes = posButtonRes;
    }

    /**
     * Sets the resource ID for the URL.
     */
    public void setTosUrlResource(int tosRes) {
        this.tosRes = tosRes;
    }

    /**
     * The layout supplies its own title, submit and cancel views. The builder gets no buttons, so
     * the dialog closes through the handlers below or the system back action.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View root = inflater.inflate(R.layout.dialog_tos, null);
        // Setup the title
        TextView textView = (TextView) root.findViewById(R.id.title);
        textView.setText(titleRes);
        textView = (TextView) root.findViewById(R.id.submit);
        textView.setText(posButtonRes);
        builder.setView(root);

        // Setup the checkbox
        agreeCheckbox = (CheckBox) root.findViewById(R.id.agree_checkbox);

        // Setup the tos webview
        WebView v = (WebView) root.findViewById(R.id.terms_content);
        v.loadUrl(getString(tosRes));
        // A colour of 0 is fully transparent, so the layout background shows behind the page.
        v.setBackgroundColor(0);

        // Setup Views
        root.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCancel();
                    }
                }
        );
        root.findViewById(R.id.submit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickSubmit();
                    }
                }
        );

        // Create the AlertDialog object and return it
        dialog = builder.create();
        return dialog;
    }

    /**
     * Handle a click of the cancel button. This causes the TOS to not be accepted and just closes
     * the dialog.
     */
    private void onClickCancel() {
        Log.d(LOG_TAG, "onClickCancel");
        // Dismisses without notifying the listener, so the terms count as not accepted.
        dialog.dismiss();
    }

    /**
     * Handler for a click of the submit button. This will verify the TOS was accepted and then let
     * the listener know.
     */
    private void onClickSubmit() {
        Log.d(LOG_TAG, "onClickSubmit, " + agreeCheckbox.isChecked());
        // The listener is called and the dialog closed only while the box is checked. Otherwise
        // the dialog stays open and shows an error on the box.
        if (agreeCheckbox.isChecked()) {
            // Let the listener know the user has accepted the TOS
            if (listener != null) {
                listener.onAcceptTos();
            } else {
                Log.w(LOG_TAG, "No listener to notify");
            }
            dialog.dismiss();
        } else {
            agreeCheckbox.setError(getString(R.string.err_tos_agree));
        }
    }

    /**
     * Interface used for callee to know when the TOS has been accepted.
     */
    public interface TosDialogListener {

        public void onAcceptTos();
    }
}
