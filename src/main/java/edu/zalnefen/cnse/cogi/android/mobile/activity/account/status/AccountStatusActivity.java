/*
 * Builds the account screen in code, then on each resume binds the Cogi service and, once a user
 * with an account is known, starts two background tasks that fill in the plan, card and storage
 * views. Task results come back through the package-private fields and setters, and
 * setSubscriptions moves to the UI thread before it touches views. The buttons either order
 * storage directly, upgrade the plan (first collecting a card through PaymentInfoActivity if
 * needed), unsubscribe the storage offer, or confirm and cancel the account. onPause cancels the
 * pending tasks and unbinds, so the data is fetched again on every resume.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

/**
 * Shows the signed-in user's plan, cloud storage use and card, and lets the user get more space,
 * remove added storage, change plan, update the card or cancel the account. The work is done by
 * the tasks in this package, which read and write the package-private fields below. Views are
 * built in code; there is no layout for this screen.
 */
public class AccountStatusActivity extends CogiFragmentActivity implements CogiServiceProxy.Listener {

    private static final String LOG_TAG = "AccountStatus";

    public static final String EXTRA_SCREEN_NAME = "com.cogi.mobile.accountstatusactivity.extrascreenname";

    /**
     * Checked in onActivityResult, which clears pendingUpgradeOfferUuid whatever the request code
     * or result.
     */
    private static final int REQUEST_CODE_PAYMENT = 898;

    /**
     * The listener is set in onCreate, before onResume binds, so the connect callback reaches this
     * activity; it is unbound in onPause.
     */
    final CogiServiceProxy cogiService = new CogiServiceProxy();

    /**
     * Null until onCogiServiceConnected sets it, which is why each click handler checks it before
     * starting work.
     */
    User currentUser;
    /** Written by GetSubscriptionInfoTask from its background thread. */
    volatile PaymentDetails paymentDetails;
    /**
     * Volatile because a background task writes it; readers copy it to a local so the null check
     * and the use see the same array.
     */
    private volatile Subscription[] subscriptions;

    /**
     * Only the latest task of each kind is kept: starting a new one cancels the old one.
     */
    GetSubscriptionInfoTask getSubscriptionInfoTask;
    GetCloudStorageUseTask getCloudStorageUseTask;
    AddStorageTask addStorageTask;
    /**
     * Never cancelled or reset in this class, so a second confirmation does nothing while a cancel
     * task is set.
     */
    CancelAccountTask cancelAccountTask;
    private UpgradeAndAddStorageTask upgradeAndAddStorageTask;
    private UnsubscribeTask unsubscribeTask;

    View storageDetailsView;
    View storageDetailsInProgressView;
    TextView storageDetailsInProgressTextView;
    View getMoreSpaceButton;
    View paymentInfoWrapper;
    TextView paymentInfoView;

    private TextView accountNameView;
    private TextView planView;
    private TextView storageTextView;
    private ProgressBar storageBar;
    private View removeStorageButton;

    /** Offer to upgrade to once the card asked for by onClickGetMoreSpace is on file. */
    private String pendingUpgradeOfferUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cogiService.setListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account_info);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The same inset the app bar uses, on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_content_inset_material);
        content.setPadding(padding, padding, padding, padding);

        accountNameView = new TextView(this);
        content.addView(accountNameView);
        planView = new TextView(this);
        content.addView(planView);

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        storageTextView = new TextView(this);
        details.addView(storageTextView);
        // The horizontal style makes progress draw as a bar; max 100 lets setupStorageView pass a
        // percentage.
        storageBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        storageBar.setMax(100);
        details.addView(storageBar);
        getMoreSpaceButton = addButton(details, R.string.upgrade, v -> onClickGetMoreSpace());
        // Kept as a field because setupPlanView shows it only when the storage offer is
        // subscribed.
        removeStorageButton = addButton(details, R.string.cancel_subscription, v -> onClickRemoveStorage());
        storageDetailsView = details;
        content.addView(details);

        LinearLayout inProgress = new LinearLayout(this);
        inProgress.setOrientation(LinearLayout.HORIZONTAL);
        inProgress.addView(new ProgressBar(this));
        storageDetailsInProgressTextView = new TextView(this);
        inProgress.addView(storageDetailsInProgressTextView);
        // The in-progress row starts hidden, with the storage details showing in its place.
        inProgress.setVisibility(View.GONE);
        storageDetailsInProgressView = inProgress;
        content.addView(inProgress);

        LinearLayout payment = new LinearLayout(this);
        payment.setOrientation(LinearLayout.VERTICAL);
        paymentInfoView = new TextView(this);
        payment.addView(paymentInfoView);
        paymentInfoWrapper = payment;
        content.addView(payment);

        addButton(content, R.string.update_card, v -> onClickUpdateCard());
        addButton(content, R.string.see_plans_and_pricing, v -> onClickChangePlan());
        addButton(content, R.string.cancel_account, v -> onClickCancelAccount());

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * Returns the button so callers can keep it and change its visibility later.
     */
    private View addButton(LinearLayout parent, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name passed by the plan change is reported in place of the default.
        String screenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME);
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, screenName != null ? screenName : "Account Status");

        // Unknown until the storage task reports back.
        setupStorageView(-1, -1);

        // When the proxy is already connected, the connect callback is run here directly, so the
        // user and data load on every resume.
        cogiService.bind(this);
        if (cogiService.isConnected()) {
            onCogiServiceConnected();
        }
    }

    @Override
    protected void onPause() {
        // Each task checks isCancelled before touching the views, so cancelling keeps results
        // from reaching a paused screen. A cancel of the account is left to finish.
        if (getSubscriptionInfoTask != null) getSubscriptionInfoTask.cancel(true);
        if (getCloudStorageUseTask != null) getCloudStorageUseTask.cancel(true);
        if (addStorageTask != null) addStorageTask.cancel(true);
        if (upgradeAndAddStorageTask != null) upgradeAndAddStorageTask.cancel(true);
        if (unsubscribeTask != null) unsubscribeTask.cancel(true);
        // Only the two fetch tasks are nulled; refresh makes new ones on the next connect.
        getSubscriptionInfoTask = null;
        getCloudStorageUseTask = null;
        cogiService.unbind(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCogiServiceConnected() {
        // On RemoteException the screen keeps its blank plan and storage views, and no task is
        // started.
        try {
            currentUser = cogiService.getCurrentUser();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to get current user", e);
            return;
        }
        // Without a signed-in user there is no account to show.
        if (currentUser == null || !currentUser.hasAccount()) {
            finish();
            return;
        }
        accountNameView.setText(currentUser.getName());
        refresh();
    }

    /**
     * Nothing is cleared on disconnect; the views keep their last values until the next connect.
     */
    @Override
    public void onCogiServiceDisconnected() {
    }

    /**
     * Any running fetch of each kind is cancelled before its replacement starts, so a second
     * connect cannot leave two tasks writing the same views.
     */
    private void refresh() {
        if (getSubscriptionInfoTask != null) getSubscriptionInfoTask.cancel(true);
        getSubscriptionInfoTask = new GetSubscriptionInfoTask(this, currentUser);
        getSubscriptionInfoTask.execute();

        if (getCloudStorageUseTask != null) getCloudStorageUseTask.cancel(true);
        getCloudStorageUseTask = new GetCloudStorageUseTask(this, currentUser);
        getCloudStorageUseTask.execute();
    }

    /**
     * Called by GetSubscriptionInfoTask on its background thread; the plan views are updated on
     * the UI thread.
     */
    void setSubscriptions(Subscription[] subscriptions) {
        this.subscriptions = subscriptions;
        // Views may only be changed on the UI thread, so the update is posted there.
        runOnUiThread(this::setupPlanView);
    }

    private void setupPlanView() {
        Offer offer = getPrimaryOffer();
        // Blank text until subscriptions arrive, or when no primary subscription is found.
        planView.setText(offer != null ? offer.getName() : "");
        removeStorageButton.setVisibility(getSubscribedStorageOffer() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null until both the subscriptions and the user are known; the user chooses which
     * subscription is primary.
     */
    private Offer getPrimaryOffer() {
        Subscription[] subscriptions = this.subscriptions;
        if (subscriptions == null || currentUser == null) {
            return null;
        }
        Subscription primary = currentUser.getPrimarySubscription(subscriptions);
        return primary != null ? primary.getOffer() : null;
    }

    /** The primary offer's additional storage offer, when the user subscribes to it. */
    private Offer getSubscribedStorageOffer() {
        // The storage offer counts only if some subscription's offer equals it; the primary offer
        // merely naming one is not enough.
        Offer primary = getPrimaryOffer();
        Offer storage = primary != null ? primary.getAdditionalStorageOffer() : null;
        if (storage != null) {
            for (Subscription subscription : subscriptions) {
                if (storage.equals(subscription.getOffer())) {
                    return storage;
                }
            }
        }
        return null;
    }

    /**
     * Shows used of available storage, in the kilobytes the cloud reports. Negative or zero
     * available means unknown, and hides the text and bar.
     */
    void setupStorageView(double used, double available) {
        if (available <= 0 || used < 0) {
            storageTextView.setVisibility(View.GONE);
            storageBar.setVisibility(View.GONE);
            return;
        }
        final int multiplier;
        final String units;
        // For example available = 500000 KB gives 500 < 1000, so MB with multiplier 1000 and
        // "500.0"; available = 2000000 KB gives 2000, so GB with multiplier 1000000 and "2.0".
        if (available / 1000 < 1000) {
            multiplier = 1000;
            units = getString(R.string.cogi_cloud_storage_unit_megabyte);
        } else {
            multiplier = 1000000;
            units = getString(R.string.cogi_cloud_storage_unit_gigabyte);
        }
        storageTextView.setText(MessageFormat.format(getString(R.string.cogi_cloud_storage_text),
                MessageFormat.format("{0,number,0.0}", used / multiplier),
                MessageFormat.format("{0,number,0.0}", available / multiplier),
                units));
        // For used = 95000 and available = 100000, the bar is set to round(95.0) = 95.
        storageBar.setProgress((int) Math.round(used / available * 100.0));
        storageTextView.setVisibility(View.VISIBLE);
        storageBar.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the primary offer's storage offer when it can be ordered directly. Otherwise the user
     * is moved to the mapped upgrade first, after giving a card if that offer needs one.
     */
    private void onClickGetMoreSpace() {
        Offer offer = getPrimaryOffer();
        if (offer == null || currentUser == null) {
            return;
        }
        // Ordering storage directly is tried first; the upgrade path is taken only when the offer
        // cannot take storage as it is.
        if (offer.canOrderAdditionalStorage()) {
            if (addStorageTask != null) addStorageTask.cancel(true);
            addStorageTask = new AddStorageTask(this, currentUser, offer.getAdditionalStorageOffer());
            addStorageTask.execute();
        } else if (offer.canUpgradeForAdditionalStorage() != null) {
            // Returns the upgrade offer's UUID, or null when no upgrade brings more storage.
            String upgradeUuid = offer.canUpgradeForAdditionalStorage();
            // An unknown UUID gives null, and the upgrade then goes ahead without the card check.
            Offer upgrade = Offer.KnownOffer.fromUuid(upgradeUuid);
            // paymentDetails stays null until GetSubscriptionInfoTask sets it, so a tap before
            // that task finishes also sends the user to the card screen.
            if (upgrade != null && upgrade.isBillingRequired() && paymentDetails == null) {
                // Kept so onActivityResult can start the upgrade once the card screen returns
                // RESULT_OK.
                pendingUpgradeOfferUuid = upgradeUuid;
                startPaymentInfo();
            } else {
                upgradeAndAddStorage(upgradeUuid);
            }
        }
    }

    private void upgradeAndAddStorage(String offerUuid) {
        if (upgradeAndAddStorageTask != null) upgradeAndAddStorageTask.cancel(true);
        upgradeAndAddStorageTask = new UpgradeAndAddStorageTask(this, currentUser, offerUuid);
        upgradeAndAddStorageTask.execute(true);
    }

    private void onClickRemoveStorage() {
        // Null unless the storage offer is subscribed; the button is hidden in that case, but a
        // tap may still arrive first.
        Offer storage = getSubscribedStorageOffer();
        if (storage == null || currentUser == null) {
            return;
        }
        if (unsubscribeTask != null) unsubscribeTask.cancel(true);
        unsubscribeTask = new UnsubscribeTask(this, currentUser, storage.getUuid());
        unsubscribeTask.execute();
    }

    private void onClickUpdateCard() {
        // Cleared so an OK from a plain card update cannot start an upgrade that an earlier
        // get-more-space tap left pending.
        pendingUpgradeOfferUuid = null;
        startPaymentInfo();
    }

    private void startPaymentInfo() {
        if (currentUser == null) {
            return;
        }
        Intent intent = new Intent(this, PaymentInfoActivity.class);
        intent.putExtra(PaymentInfoActivity.EXTRA_USER, currentUser);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    private void onClickChangePlan() {
        Intent intent = new Intent(this, PlanSelectionActivity.class);
        // Started without a result; onResume fetches the plan again when the user comes back.
        intent.setAction(PlanSelectionActivity.ACTION_CHANGE_PLAN);
        startActivity(intent);
    }

    private void onClickCancelAccount() {
        final CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cancel_warn));
        dialog.setTitle(getString(R.string.cancel_account_warning_title));
        dialog.setMessage(getString(R.string.cancel_account_warning_message));
        dialog.setNegativeButton(getString(R.string.oops), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.cancel_account), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The null check keeps a repeated confirmation from starting a second cancel.
                if (cancelAccountTask == null && currentUser != null) {
                    cancelAccountTask = new CancelAccountTask(AccountStatusActivity.this, currentUser);
                    cancelAccountTask.execute();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "cancelaccount");
    }

    /**
     * A new card refreshes the summary on resume; an upgrade that waited for the card goes ahead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK
                && pendingUpgradeOfferUuid != null && currentUser != null) {
            upgradeAndAddStorage(pendingUpgradeOfferUuid);
        }
        // Cleared on every result, so a card screen left without OK drops the upgrade and the user
        // must tap again.
        pendingUpgradeOfferUuid = null;
    }
}
