/*
 * Shows the app's main menu: it inflates the menu layout, wires each button to an activity, dialog
 * or broadcast, and fills the account section from the user that CogiServiceProxy reports. The
 * account header is a toggle; when a user with an account is loaded it expands or collapses a
 * submenu and turns an arrow to match, otherwise it opens cloud onboarding. onCreate registers the
 * fragment as the proxy's listener, onResume collapses the submenu, binds the proxy and refreshes,
 * and onPause unbinds and cancels any running CancelAccountTask. The synchronized methods and the
 * task's onPostExecute share the fragment's monitor, which guards hasAccount, isAccountExpanded,
 * currentUser and cancelAccountTask.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.CollapseAnimation;
import edu.zalnefen.cnse.android.utils.ExpandAnimation;
import edu.zalnefen.cnse.cogi.android.mobile.AboutCogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.ActivityStarter;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.CloudSettingsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.phone.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.scribe.ScribeOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.prefs.PreferencesActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.tutorial.TutorialActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Implements CogiServiceProxy.Listener so the proxy can call back when its connection comes up or
 * goes down. The host activity must be a CogiFragmentActivity for the settings and about buttons,
 * and should implement MainMenuActivity for the close button.
 */
public class MainMenuFragment extends Fragment implements CogiServiceProxy.Listener {
    public static final String LOG_TAG = "MainMenuFrag";

    /**
     * Passed to startActivityForResult and matched in the result handlers. The settings and about
     * buttons both use this value, so both handlers react to it in the same way.
     */
    private static final int REQUEST_CODE_PREFERENCES = 2901;

    /**
     * Used by both the expand and the collapse animation.
     */
    private static final int DURATION_EXPAND_COLLAPSE = 200; // ms

    /**
     * Arrow angles in degrees: 0 when no user with an account is loaded, 90 for a user with the
     * submenu collapsed, 180 for a user with the submenu expanded.
     */
    private static final float ARROW_ROTATION_NO_USER = 0;

    private static final float ARROW_ROTATION_USER = 90;

    private static final float ARROW_ROTATION_USER_EXPANDED = 180;

    /**
     * Created with the fragment and kept across pauses. It is bound in every onResume and unbound
     * in every onPause, so calls to it only return data while the fragment is resumed.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    private ViewGroup accountSubmenu;

    /**
     * Starts true, but onResume calls collapseAccountMenu first, which sets it to false. So the
     * submenu always appears collapsed when the fragment resumes.
     */
    private boolean isAccountExpanded = true;

    /**
     * Written only by updateUserDetails. It decides whether the account button toggles the submenu
     * or opens onboarding, and whether expand and collapse turn the arrow.
     */
    private boolean hasAccount = false;

    private ImageView arrow;

    /**
     * Snapshot of the proxy's user from the last successful refresh; cancelAccount hands this
     * object to the task.
     */
    private User currentUser;

    /**
     * Sent to PaymentInfoActivity as an extra when known; cleared whenever no user with an account
     * is loaded.
     */
    private PaymentDetails paymentDetails;

    /**
     * At most one task is referenced at a time. A new cancel request cancels the old task, onPause
     * cancels and drops it, and onPostExecute drops it when it finishes.
     */
    private CancelAccountTask cancelAccountTask;

    private TextView accountLabel;

    private TextView accountTitle;

    private View learnPhoneButton;

    private View learnScribeButton;

    private TextView paymentInfoView;

    private TextView cloudView;

    private View paymentInfoWrapper;

    /* Lifecycle methods: */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before the first bind in onResume, so the connection callback is not
        // missed.
        cogiService.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already run at this point, so accountSubmenu and arrow exist for the
        // collapse animation.
        collapseAccountMenu();
        // Binding may finish later. If it does, updateUserDetails below finds the proxy not
        // connected and only clears the fields, and onCogiServiceConnected fills the views once
        // the connection is up.
        cogiService.bind(getActivity());
        updateUserDetails();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        cogiService.unbind(getActivity());
        if (cancelAccountTask != null) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and
            // onCancelled closes the progress dialog.
            cancelAccountTask.cancel(true);
            cancelAccountTask = null;
        }
    }

    /* Fragment methods: */

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Every button looked up below is dereferenced right away to set a listener, so the layout
        // must contain each of these ids.
        View view = inflater.inflate(R.layout.menu_main, null);

        // Find the buttons.
        View settingsButton = view.findViewById(R.id.settings);
        View feedbackButton = view.findViewById(R.id.feedback);
        View aboutButton = view.findViewById(R.id.about);
        View facebookButton = view.findViewById(R.id.facebook);
        View twitterButton = view.findViewById(R.id.twitter);
        View closeButton = view.findViewById(R.id.close);
        View accountButton = view.findViewById(R.id.account);
        View tutorialButton = view.findViewById(R.id.tutorial);
        View logOutButton = view.findViewById(R.id.log_out);
        View cancelAccountButton = view.findViewById(R.id.cancel_account);
        View updateBillingButton = view.findViewById(R.id.update_payment);

        // Set up behavior for click on setting buttons.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent preferencesIntent = new Intent(getActivity(), PreferencesActivity.class);
                // The cast throws ClassCastException if the host is not a CogiFragmentActivity.
                // Its startActivityForResult overload routes the result to the handler below
                // instead of to onActivityResult.
                CogiFragmentActivity activity = (CogiFragmentActivity) getActivity();
                activity.startActivityForResult(preferencesIntent, REQUEST_CODE_PREFERENCES,
                        new ActivityStarter.ActivityStarterHandler() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                switch (requestCode) {
                                    case REQUEST_CODE_PREFERENCES:
                                        // Result code sent back on a hard log out.
                                        if (resultCode == CogiApplication.RESULT_CLOSE_ALL) {
                                            // Finishes the host activity, so a hard log-out closes
                                            // the menu as well.
                                            getActivity().finish();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();

                // Build an email Intent.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                // Stays empty when the package lookup fails, so the subject is still formatted,
                // just with an empty version.
                String versionName = "";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(LOG_TAG, "Couldn't get package info when going to generate feedback", e);
                }
                // Each part is URI-encoded on its own so that spaces, '?' or '&' inside the
                // resource strings cannot break the mailto query. For example, a body containing
                // "a & b" becomes "a%20%26%20b", and the '&' that separates subject from body
                // stays the only raw one.
                String mailToString = "mailto: "
                        + Uri.encode(res.getString(R.string.feedback_email_to)) + "?subject="
                        + Uri.encode(String.format(res.getString(R.string.feedback_email_subject),
                                versionName)) + "&body="
                        + Uri.encode(res.getString(R.string.feedback_email_body));
                Uri uri = Uri.parse(mailToString);
                emailIntent.setData(uri);

                // A chooser lets the user pick the mail app with the given title instead of
                // relying on a default handler for ACTION_SENDTO.
                startActivity(Intent.createChooser(emailIntent,
                        res.getString(R.string.feedback_chooser_title)));
            }
        });
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startTutorialIntent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(startTutorialIntent);
                // Records the tutorial as shown as soon as it is launched, not when the user
                // finishes it.
                CogiPreferences.State.TutorialVersionShown.markShown(getActivity());
                // Only the entering activity slides up; an exit resource of 0 means the menu gets
                // no exit animation.
                getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccount();
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The social buttons start nothing themselves; they only send a broadcast with a
                // fixed action string for a registered receiver to handle.
                Intent sendLikeIntent = new Intent("com.cogi.mobile.action.likecogi");
                getActivity().sendBroadcast(sendLikeIntent);
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendFollowIntent = new Intent("com.cogi.mobile.action.followcogi");
                getActivity().sendBroadcast(sendFollowIntent);
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent aboutIntent = new Intent(getActivity(), AboutCogiActivity.class);
                CogiFragmentActivity activity = (CogiFragmentActivity) getActivity();
                // Same request code and handler as the settings button, so a RESULT_CLOSE_ALL
                // coming back from the about screen also finishes the host.
                activity.startActivityForResult(aboutIntent, REQUEST_CODE_PREFERENCES,
                        new ActivityStarter.ActivityStarterHandler() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                switch (requestCode) {
                                    case REQUEST_CODE_PREFERENCES:
                                        // Result code sent back on a hard log out.
                                        if (resultCode == CogiApplication.RESULT_CLOSE_ALL) {
                                            getActivity().finish();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the MainMenuActivity interface. A host that does not
                // implement it only gets an error logged, and the menu stays open.
                try {
                    ((MainMenuActivity) getActivity()).closeMainMenu();
                } catch (ClassCastException e) {
                    Log.e(LOG_TAG, "Activity, " + getActivity().getClass().getSimpleName()
                            + ", does not implement " + MainMenuActivity.class.getSimpleName());
                }

            }
        });
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogOut();
            }
        });
        updateBillingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUpdatePayment();
            }
        });
        // The text and click listener of the cloud row are set by updateUserDetails depending on
        // the user's CLOUD feature; until then the row keeps its layout defaults.
        cloudView = (TextView) view.findViewById(R.id.cloud);
        learnPhoneButton = view.findViewById(R.id.learn_phone);
        learnScribeButton = view.findViewById(R.id.learn_scribe);
        learnPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneOnboardingActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
            }
        });
        learnScribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScribeOnboardingActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
            }
        });
        cancelAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancelAccount();
            }
        });

        // Lookup some other views that will need updated.
        paymentInfoWrapper = view.findViewById(R.id.payment_info_wrapper);
        paymentInfoView = (TextView) view.findViewById(R.id.payment_info);
        // Starts empty and is filled only when a user with payment details has been loaded.
        paymentInfoView.setText("");
        accountLabel = (TextView) view.findViewById(R.id.account_label);
        accountTitle = (TextView) view.findViewById(R.id.account_title);

        arrow = (ImageView) view.findViewById(R.id.arrow);
        // The submenu whose height the expand and collapse animations change.
        accountSubmenu = (ViewGroup) view.findViewById(R.id.account_submenu);

        return view;
    }

    @Override
    public void onCogiServiceConnected() {
        // Runs the refresh that onResume could not complete while the proxy was still binding.
        updateUserDetails();
    }

    @Override
    public void onCogiServiceDisconnected() {
        // Do nothing.
    }

    /**
     * Reads the current user from the proxy and sets the account views and fields from it. A user
     * with an account gets a name, payment text, an arrow angle and feature-based visibility; a
     * null user or one without an account gets the logged-out labels and a collapsed submenu; a
     * proxy that is not connected only clears hasAccount and paymentDetails and leaves the views
     * as they are.
     */
    synchronized void updateUserDetails() {
        if (cogiService.isConnected()) {
            try {
                currentUser = cogiService.getCurrentUser();
                if (currentUser != null && currentUser.hasAccount()) {
                    hasAccount = true;
                    accountLabel.setText(R.string.logged_in_as);
                    accountTitle.setText(currentUser.getName(getActivity()));
                    // Matches the arrow to the current submenu state, 180 when expanded and 90
                    // when collapsed.
                    if (isAccountExpanded) {
                        setRotation(arrow, ARROW_ROTATION_USER_EXPANDED);
                    } else {
                        setRotation(arrow, ARROW_ROTATION_USER);
                    }

                    // Display labels for user options that need to appear or disappear.
                    paymentDetails = currentUser.getPaymentDetails(getActivity());
                    if (paymentDetails != null) {
                        // The text is the card type's label, a colon and the stored last four
                        // digits; for a card ending in 4242 it reads "<type label>: 4242".
                        paymentInfoView.setText(PaymentDetails.CardType
                                .getCardTypeText(paymentDetails.cardType)
                                + ": " + paymentDetails.lastFourCardNumber);
                    } else {
                        paymentInfoView.setText("");
                    }
                    boolean hasPhone = currentUser.hasFeature(getActivity(), "PHONE");
                    boolean hasScribe = currentUser.hasFeature(getActivity(), "SCRIBE");
                    boolean hasCloud = currentUser.hasFeature(getActivity(), "CLOUD");

                    // The learn buttons are offers, so each one shows only while its feature is
                    // missing: a user with SCRIBE but not PHONE sees only the phone button.
                    if (!hasScribe) {
                        learnScribeButton.setVisibility(View.VISIBLE);
                    } else {
                        learnScribeButton.setVisibility(View.GONE);
                    }

                    if (!hasPhone) {
                        learnPhoneButton.setVisibility(View.VISIBLE);
                    } else {
                        learnPhoneButton.setVisibility(View.GONE);
                    }

                    // Payment info applies only to the phone and scribe features; with neither
                    // feature, the wrapper and its update button are hidden.
                    if (hasPhone || hasScribe) {
                        paymentInfoWrapper.setVisibility(View.VISIBLE);
                    } else {
                        paymentInfoWrapper.setVisibility(View.GONE);
                    }

                    // A new listener is installed on every refresh, so the row's action always
                    // follows the latest CLOUD flag.
                    if (hasCloud) {
                        cloudView.setText(R.string.cogi_cloud_subscription);
                        cloudView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickGoToCloudSettings();
                            }
                        });
                    } else {
                        cloudView.setText(R.string.learn_about_cogi_cloud);
                        cloudView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickLearnAboutCloud();
                            }
                        });
                    }
                } else {
                    // hasAccount is set to false before collapsing, so collapseAccountMenu leaves
                    // the arrow alone and the line below sets it to 0.
                    hasAccount = false;
                    paymentDetails = null;
                    if (isAccountExpanded) {
                        collapseAccountMenu();
                    }
                    accountLabel.setText(R.string.not_logged_in);
                    accountTitle.setText(R.string.log_in_or_sign_up);
                    setRotation(arrow, ARROW_ROTATION_NO_USER);

                    paymentInfoView.setText("");
                }
            } catch (RemoteException e) {
                // On failure the fields and views keep the values from the last successful
                // refresh.
                Log.w(LOG_TAG, "Failed to update current user.");
            }
        } else {
            // The views are not reset here; only the flags that drive the click handlers are
            // cleared, so the account button opens onboarding until a refresh succeeds.
            hasAccount = false;
            paymentDetails = null;
        }
    }

    /**
     * With an account loaded, this toggles the submenu; otherwise it opens cloud onboarding.
     * hasAccount is only as current as the last updateUserDetails.
     */
    synchronized void onClickAccount() {
        if (hasAccount) {
            if (isAccountExpanded) {
                collapseAccountMenu();
            } else {
                expandAccountMenu();
            }
        } else {
            Intent intent = new Intent(getActivity(), CloudOnboardingActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
        }
    }

    /**
     * A session that is still running blocks cancellation and only shows an informational dialog.
     * A RemoteException leaves currentSession null, so the warning dialog that can delete the
     * account is shown.
     */
    synchronized void onClickCancelAccount() {
        Session currentSession = null;
        try {
            currentSession = cogiService.getCurrentSession();
        } catch (RemoteException e) {
            // Do nothing.
        }
        if (currentSession != null) {
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTitle(getString(R.string.cancel_account));
            dialog.setMessage(getString(R.string.stop_session_before_logout));
            dialog.setPositiveButton(getString(android.R.string.ok), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show(getFragmentManager(), "cancelaccountinsession");
        } else {

            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTheme(R.style.Theme_Cogi_Dialog_Warning);
            dialog.setDrawable(getResources().getDrawable(R.drawable.ic_cancel_warn));
            dialog.setTitle(getString(R.string.cancel_account_warning_title));
            dialog.setMessage(getString(R.string.cancel_account_warning_message));
            dialog.setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.setPositiveButton(getString(R.string.delete_my_account), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this confirm button starts the task; the progress dialog the
                            // task shows then replaces this one.
                            cancelAccount();
                            dialog.dismiss();
                        }
                    });
            dialog.show(getFragmentManager(), "deleteaccount");
        }
    }

    /**
     * Same session check as onClickCancelAccount. A failed session lookup counts as no session, so
     * the log-out confirmation is shown.
     */
    void onClickLogOut() {
        Session currentSession = null;
        try {
            currentSession = cogiService.getCurrentSession();
        } catch (RemoteException e) {
            // Do nothing.
        }
        if (currentSession != null) {
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTitle(getString(R.string.log_out));
            dialog.setMessage(getString(R.string.stop_session_before_logout));
            dialog.setPositiveButton(getString(android.R.string.ok), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show(getFragmentManager(), "logoutinsession");
        } else {
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTitle(getString(R.string.confirm_log_out));
            dialog.setMessage(getString(R.string.log_out_confirmation_message));
            dialog.setPositiveButton(getString(R.string.log_out), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Logging out switches the proxy to a User built with a null
                                // account. The refresh below then finds no account and shows the
                                // logged-out state. If changeUser throws, the dialog is neither
                                // dismissed nor refreshed.
                                cogiService.changeUser(new User(null));
                                dialog.dismiss();

                                // Update the details of the fragment
                                updateUserDetails();
                            } catch (RemoteException e) {
                                Log.w(LOG_TAG,
                                        "Failed to change user to user with null account", e);
                            }
                        }
                    });
            dialog.setNegativeButton(getString(android.R.string.cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show(getFragmentManager(), "forgotpassword");
        }
    }

    /**
     * The extra is added only when details were loaded, so PaymentInfoActivity may receive no
     * "payment_details" extra.
     */
    void onClickUpdatePayment() {
        Intent startPaymentInfo = new Intent(getActivity(), PaymentInfoActivity.class);
        if (paymentDetails != null) {
            startPaymentInfo.putExtra("payment_details", paymentDetails);
        }
        startActivity(startPaymentInfo);
    }

    void onClickGoToCloudSettings() {
        Intent startIntent = new Intent(getActivity(), CloudSettingsActivity.class);
        startActivity(startIntent);
    }

    void onClickLearnAboutCloud() {
        Intent startIntent = new Intent(getActivity(), CloudOnboardingActivity.class);
        startActivity(startIntent);
        // Uses the same slide-up entry as the account button's path to the same onboarding
        // activity.
        getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
    }

    /**
     * Starts a CancelAccountTask for the user from the last refresh, cancelling any task still
     * running so that only one is referenced.
     */
    synchronized void cancelAccount() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "cacnelAccount()");
        }
        if (cancelAccountTask != null) {
            cancelAccountTask.cancel(true);
        }
        cancelAccountTask = new CancelAccountTask(currentUser);
        cancelAccountTask.execute();
    }

    /**
     * Sets the flag first, then animates. prep() is called before startAnimation on both animation
     * types. The arrow turns to 90 only when a user with an account is loaded, so a logged-out
     * arrow stays at 0.
     */
    synchronized void collapseAccountMenu() {
        isAccountExpanded = false;
        CollapseAnimation anim = new CollapseAnimation(accountSubmenu);
        anim.setDuration(DURATION_EXPAND_COLLAPSE);
        anim.prep();
        accountSubmenu.startAnimation(anim);
        if (hasAccount) {
            setRotation(arrow, ARROW_ROTATION_USER);
        }
    }

    /**
     * From Honeycomb on, the view property is set directly. Older versions imitate it with a 1 ms
     * rotation around the view's centre that keeps its end state. Each such animation starts from
     * 0, so a call with 180 turns the view from 0 to 180 wherever it was before.
     */
    void setRotation(View view, float rotation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setRotation(rotation);
        } else {
            RotateAnimation anim = new RotateAnimation(0F, rotation,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                    0.5F);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(1);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }

    /**
     * Mirror of collapseAccountMenu: it marks the submenu expanded, plays the expand animation,
     * and turns the arrow to 180 only when a user with an account is loaded.
     */
    synchronized void expandAccountMenu() {
        isAccountExpanded = true;
        ExpandAnimation anim = new ExpandAnimation(accountSubmenu);
        anim.setDuration(DURATION_EXPAND_COLLAPSE);
        anim.prep();
        accountSubmenu.startAnimation(anim);
        if (hasAccount) {
            setRotation(arrow, ARROW_ROTATION_USER_EXPANDED);
        }
    }

    /**
     * Activity that this fragment is associated with must implement this interface.
     */
    public interface MainMenuActivity {
        /**
         * Called by the close button to let the host hide the menu.
         */
        public void closeMainMenu();
    }

    /**
     * Cancels the user's subscription and removes the account in the background. The result is a
     * string resource id shown as a toast, or null for no toast.
     */
    class CancelAccountTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The user is fixed when the task is built, so later refreshes of currentUser do not
         * change which account is cancelled.
         */
        private final User user;

        private ProgressDialog progressDialog;

        public CancelAccountTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            // A task cancelled before it starts shows no progress dialog, and onCancelled then
            // finds it null.
            if (!isCancelled()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.cancelling_account));
                progressDialog.setIndeterminate(true);
                // Not cancelable by the user. It is closed in onPostExecute or onCancelled.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... param) {
            // Returns null without a toast when there is no usable account, when no auth token
            // comes back (the user is asked to authenticate instead), or when any of the three
            // caught exceptions occurs. It returns a message id for no network, success or failed
            // cancellation.
            Account account = null;
            Integer message = null;
            if (!isCancelled()) {
                // Guards the case where the user logged out or was never loaded before the dialog
                // was confirmed.
                if (user == null || !user.hasAccount()) {
                    Log.w(LOG_TAG,
                            "User is null or doesn't have an account, so the account won't be canceled.");
                    return message;
                }
                ConnectivityManager cm =
                        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A connection that is still coming up counts as connected; with no active
                // network, the task returns the no-network message without contacting the account.
                boolean isConnected = activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting();

                try {
                    if (isConnected) {
                        account = user.getAccount();
                        AccountManagerFuture<Bundle> future =
                                CogiAuthenticatorService.getAuthToken(getActivity(), account, null);

                        // Try getting a auth token.
                        Bundle result = future.getResult(10L, TimeUnit.SECONDS);
                        if (!isCancelled()) {
                            // A bundle without a token goes to notifyToAuthenticate, which is
                            // given the bundle to prompt sign-in; message stays null, so no toast
                            // appears.
                            if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                                // Only after the subscription is cancelled is local state changed:
                                // the proxy is switched to a null-account user, then the user's
                                // ownership and account are removed. A failing changeUser is
                                // logged, and the removal still goes ahead.
                                if (CloudServiceProxyRetrofit.getInstance(getActivity()).cancelSubscription(authToken)) {
                                    try {
                                        cogiService.changeUser(new User(null));
                                    } catch (RemoteException e) {
                                        Log.w(LOG_TAG,
                                                "Failed to change current user after cancelling account.");
                                    }
                                    user.removeOwnership(getActivity());
                                    user.removeAccount(getActivity());
                                    message = R.string.account_canceled;
                                } else {
                                    Log.w(LOG_TAG, "Failed to cancel subscription");
                                    message = R.string.account_fail_cancel;
                                }
                            } else {
                                CogiAuthenticatorService.notifyToAuthenticate(getActivity(),
                                        result);
                            }
                        }
                    } else {
                        message = R.string.no_network_connection;
                    }
                } catch (OperationCanceledException e) {
                    Log.w(LOG_TAG, "User canceled operation to get authToken.", e);
                } catch (AuthenticatorException e) {
                    Log.w(LOG_TAG, "Failed to authenticate", e);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "IOException getting auth token", e);
                }

            }
            return message;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Holds the fragment's monitor so that refreshing and clearing cancelAccountTask do
            // not interleave with onPause or cancelAccount.
            synchronized (MainMenuFragment.this) {
                if (!isCancelled()) {
                    updateUserDetails();
                    if (result != null) {
                        Toast.makeText(getActivity(), getString(result), Toast.LENGTH_LONG).show();
                    }
                }
                // Cleared even when the task reports cancelled, so a new cancel request starts
                // from an empty slot.
                cancelAccountTask = null;
            }
            // The progress dialog is closed outside the lock; onCancelled closes it for a
            // cancelled task.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog that onPostExecute would otherwise close.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    }
}
