/*
 * Builds a custom alert from the dialog_cogi_alert layout, configured by setters that only store
 * values in fields. The setters must run before the dialog is created, because onCreateDialog
 * reads each field once to fill in or hide the title, message, extra content view, image, close
 * button and the two buttons. Button taps forward to the stored listeners with this fragment's
 * Dialog, and dismissal passes through the optional dismiss listener before the fragment's own
 * handling.
 */
package edu.zalnefen.cnse.cogi.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

public class CogiAlertDialog extends AppCompatDialogFragment {

    /**
     * None of these fields are saved to arguments or instance state, so a fragment recreated by
     * the system loses its configuration.
     */
    private CharSequence message, title;
    private View messageView;
    private Drawable imageViewDrawable;
    private ImageView imageView;

    private DialogInterface.OnClickListener negativeOnClickListener, positiveOnClickListener;
    private CharSequence negativeText, positiveText;
    /**
     * Null keeps the layout's own width and weight; a value sets a fixed width in pixels.
     */
    private Integer negativeLayoutWidth, positiveLayoutWidth;

    private Dialog dialog;
    /**
     * Used only to theme the inflated content; the Dialog window is always created with
     * Theme_Cogi_Dialog.
     */
    private int theme = R.style.Theme_Cogi_Dialog;
    private boolean isCloseable = false;
    private DialogInterface.OnDismissListener onDismissListener;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessageView(View view) {
        this.messageView = view;
    }

    public void setDrawable(Drawable drawable) {
        this.imageViewDrawable = drawable;
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener, null);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener, Integer widthPx) {
        this.positiveText = text;
        this.positiveOnClickListener = listener;
        this.positiveLayoutWidth = widthPx;
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, listener, null);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener, Integer widthPx) {
        this.negativeText = text;
        this.negativeOnClickListener = listener;
        this.negativeLayoutWidth = widthPx;
    }

    public void setCloseable(boolean closeable) {
        this.isCloseable = closeable;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener runs before super.onDismiss, so before the fragment's own dismiss
        // handling.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
        // Cloning the activity inflater into the theme wrapper makes the layout resolve its
        // attributes against theme rather than the activity's theme.
        LayoutInflater inflater = getActivity().getLayoutInflater().cloneInContext(contextThemeWrapper);

        final View v = inflater.inflate(R.layout.dialog_cogi_alert, null);

        dialog = new Dialog(getActivity(), R.style.Theme_Cogi_Dialog);
        dialog.setContentView(v);
        // The close view is always present in the layout; setCloseable only decides whether it is
        // shown and wired to dismiss the fragment.
        View closeView = v.findViewById(R.id.close);
        if (isCloseable) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CogiAlertDialog.this.dismiss();
                }
            });
        } else {
            closeView.setVisibility(View.GONE);
        }

        if (title != null) {
            ((TextView) v.findViewById(R.id.title)).setText(title);
        } else {
            v.findViewById(R.id.title).setVisibility(View.GONE);
        }

        if (message != null) {
            ((TextView) v.findViewById(R.id.message)).setText(message);
        } else {
            v.findViewById(R.id.message).setVisibility(View.GONE);
        }

        // The extra view is added to the content container in addition to any message text, not in
        // place of it.
        if (messageView != null) {
            ((ViewGroup) v.findViewById(R.id.content)).addView(messageView);
        }

        imageView = v.findViewById(R.id.image);

        if (imageViewDrawable != null) {
            imageView.setImageDrawable(imageViewDrawable);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // A null text hides the button; a text with a null listener shows a button that does
        // nothing when tapped.
        if (positiveText != null) {
            TextView positive = v.findViewById(R.id.positive);

            positive.setText(positiveText);
            // Tapping does not dismiss the dialog; the listener receives the Dialog and
            // BUTTON_POSITIVE and must dismiss it itself if needed.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (positiveOnClickListener != null) {
                        positiveOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });

            if (positiveLayoutWidth != null) {
                // Expects the button's parent to be a LinearLayout; weight is set to 0 so weighted
                // sizing does not override the fixed width.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positive.getLayoutParams();
                params.width = positiveLayoutWidth;
                params.weight = 0;
            }

        } else {
            v.findViewById(R.id.positive).setVisibility(View.GONE);
        }

        if (negativeText != null) {
            TextView negative = v.findViewById(R.id.negative);
            negative.setText(negativeText);
            // Works like the positive button but reports BUTTON_NEGATIVE.
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeOnClickListener != null) {
                        negativeOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });


            if (negativeLayoutWidth != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) negative.getLayoutParams();
                params.width = negativeLayoutWidth;
                params.weight = 0;
            }
        } else {
            v.findViewById(R.id.negative).setVisibility(View.GONE);
        }


        return dialog;
    }


    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, though the transaction can then be lost when that state is restored; no container is
     * given because a dialog fragment shows its own window.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
