/*
 * Shows a confirmation dialog for a rename or delete, with an editable field for RENAME or a
 * centered label for DELETE, and reports the outcome through OnEventHandler. newInstance packs the
 * texts and action type into fragment arguments, onCreate unpacks them into fields, and
 * onCreateDialog builds the view from those fields. The OK button and each cancel path pass
 * getDialogText(), which reads whichever view the action type created.
 */
package edu.zalnefen.cnse.cogi.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import edu.zalnefen.cnse.android.util.Log;

public class ActionDialog extends AppCompatDialogFragment {

    public static final String LOG_TAG = "ActionDialog";

    public enum ActionType {
        RENAME, DELETE
    }

    private static final String KEY_ACTION_TYPE = "action_type";
    private static final String KEY_DIALOG_MESSAGE = "dialog_message";
    private static final String KEY_PRIMARY_TEXT = "primary_text";


    private EditText editText;
    private TextView textView;

    private String primaryText;
    private String dialogMessage;
    private ActionType actionType;

    public static ActionDialog newInstance(String primaryText, String dialogMessage, ActionType actionType) {
        ActionDialog dialog = new ActionDialog();

        Bundle args = new Bundle();
        args.putString(KEY_PRIMARY_TEXT, primaryText);
        args.putString(KEY_DIALOG_MESSAGE, dialogMessage);
        // The type is stored by ordinal and rebuilt with values() in onCreate, so reordering the
        // enum constants changes what already stored arguments mean.
        args.putInt(KEY_ACTION_TYPE, actionType.ordinal());
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; without them getArguments returns null and
        // these reads throw.
        Bundle args = getArguments();

        primaryText = args.getString(KEY_PRIMARY_TEXT);
        dialogMessage = args.getString(KEY_DIALOG_MESSAGE);
        actionType = ActionType.values()[args.getInt(KEY_ACTION_TYPE)];
    }

    public interface OnEventHandler {
        void onActionComplete(ActionDialog dialog, String text);

        void onCancelAction(ActionDialog dialog, String text);
    }

    /**
     * Held only in this field and not in the arguments, so after the fragment is recreated it is
     * null until set again and results are dropped.
     */
    private OnEventHandler eventHandler = null;

    public void setOnEventHandler(OnEventHandler listener) {
        this.eventHandler = listener;
    }

    private void onCancelDialog() {
        if (eventHandler != null) {
            eventHandler.onCancelAction(this, getDialogText());
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelDialog();
    }

    private String getDialogText() {
        // Each type is paired with the view only that type creates: RENAME returns the user's
        // edited text, DELETE the primaryText shown in the label, and "" is returned if the
        // matching view was never built.
        if (editText != null && actionType == ActionType.RENAME) {
            return editText.getText().toString();
        } else if (textView != null && actionType == ActionType.DELETE) {
            return textView.getText().toString();
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (eventHandler != null) {
                    eventHandler.onActionComplete(ActionDialog.this, getDialogText());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelDialog();
            }
        });

        switch (actionType) {
            case RENAME:
                // The field is prefilled with primaryText, and select-all-on-focus makes typing
                // replace the whole name.
                editText = new EditText(getActivity());
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText(primaryText);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Posting defers the keyboard request until the field is attached to a
                            // window; getActivity() is checked because the fragment may be
                            // detached by the time the runnable runs.
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                    } else {
                                        Log.w(LOG_TAG, "No Activity onFocusChange, keyboard will not be forced open.");
                                    }
                                }
                            });
                        }
                    }
                });
                editText.setSelectAllOnFocus(true);
                // Requested before the dialog is shown so the field has focus on open, which fires
                // the listener above and asks for the keyboard.
                editText.requestFocus();
                builder.setView(editText);
                break;
            case DELETE:
                textView = new TextView(getActivity());
                textView.setText(primaryText);
                textView.setGravity(Gravity.CENTER);
                // Padding is in pixels and the text size in scaled pixels.
                textView.setPadding(20, 20, 20, 20);
                textView.setTextSize(17);
                builder.setView(textView);
                break;
        }

        // The fragment installs its own cancel listener on the dialog, and onCancel reports the
        // cancel to the handler.
        return builder.create();
    }
}
