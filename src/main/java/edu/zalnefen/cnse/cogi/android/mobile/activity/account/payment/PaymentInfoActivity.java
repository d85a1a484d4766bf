/*
 * Hosts a card-entry form that validates, formats and submits new payment details, then returns
 * the updated user and auth token to its caller. onCreate reads the user and an optional message
 * from the intent, looks up the views and adds text watchers. Those watchers regroup the card
 * number with spaces and, once submit has been pressed, revalidate whichever field changed.
 * onClickSubmit validates every field, builds a BillingInfo with a zero-padded expiration and
 * starts ChangeBillingInfoTask, which calls back onPaymentInfoUpdated or
 * onPaymentInfoUpdateFailed. A CogiServiceProxy, bound in onResume and unbound in onPause,
 * supplies the current user when the intent carries none.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cogi.mobile.R;
import com.google.android.material.textfield.TextInputLayout;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Calendar;

/**
 * This activity holds the billing viewer used to enter in new payment
 * information.
 */
public class PaymentInfoActivity extends AppCompatActivity implements
  CogiServiceProxy.Listener {

  /**
   * EXTRA_USER and EXTRA_AUTH_TOKEN are also the keys of the result intent built in
   * onPaymentInfoUpdated.
   */
  public static final String EXTRA_AUTH_TOKEN = "extras.authtoken";
  public static final String EXTRA_MESSAGE = "extra.message";
  public static final String EXTRA_USER = "extra.user";

  private final CogiServiceProxy cogiService = new CogiServiceProxy();

  /**
   * Held so that onPause can cancel an in-flight update.
   */
  private ChangeBillingInfoTask changeBillingInfoTask;
  private EditText cardNumberView;
  private EditText cardMonthView;
  private EditText cardYearView;
  private EditText cardCcvView;
  private EditText cardNameView;
  private EditText cardZipView;

  private TextInputLayout cardNumberLayout;
  private TextInputLayout cardMonthLayout;
  private TextInputLayout cardYearLayout;
  private TextInputLayout cardCcvLayout;
  private TextInputLayout cardNameLayout;
  private TextInputLayout cardZipLayout;

  private TextView expirationErrorView;
  private TextView generalErrorView;

  private User user;

  /**
   * False until the first submit, so the watchers do not flag fields while they are first being
   * typed; from then on, every edit revalidates its field.
   */
  private boolean isReadyToValidate = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_payment_info2);

    // Falls back to null, in which case onCogiServiceConnected tries to fetch the current user
    // from the service.
    user = getIntent() != null && getIntent().hasExtra(EXTRA_USER) ? getIntent().getParcelableExtra(EXTRA_USER) : null;

    // listen for service connection events
    cogiService.setListener(this);

    Toolbar toolBar = findViewById(R.id.toolbar);
    setSupportActionBar(toolBar);

    ActionBar bar = getSupportActionBar();

    // hide the title of the toolbar
    if (null != bar) {
      bar.setDisplayShowTitleEnabled(false);
    }

    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    cardNumberView = this.findViewById(R.id.card_number);
    cardMonthView = this.findViewById(R.id.card_month);
    cardYearView = this.findViewById(R.id.card_year);
    cardCcvView = this.findViewById(R.id.ccv);
    cardNameView = this.findViewById(R.id.card_name);
    cardZipView = this.findViewById(R.id.card_zip);

    cardNumberLayout = this.findViewById(R.id.card_number_layout);
    cardMonthLayout = this.findViewById(R.id.card_month_layout);
    cardYearLayout = this.findViewById(R.id.card_year_layout);
    cardCcvLayout = this.findViewById(R.id.ccv_layout);
    cardNameLayout = this.findViewById(R.id.card_name_layout);
    cardZipLayout = this.findViewById(R.id.card_zip_layout);

    expirationErrorView = this.findViewById(R.id.expiration_error);

    generalErrorView = this.findViewById(R.id.billing_error);

    View logo = findViewById(R.id.logo);
    TextView message = this.findViewById(R.id.message);

    String messageExtra = null;

    // set a custom message if one was provided
    if (getIntent() != null && getIntent().hasExtra(EXTRA_MESSAGE)) {
      messageExtra = getIntent().getStringExtra(EXTRA_MESSAGE);
    }

    // show the message instead of logo if a custom message was set
    if (null != messageExtra) {
      logo.setVisibility(View.GONE);
      message.setText(messageExtra);
      message.setVisibility(View.VISIBLE);
    } else {
      // use logo
      logo.setVisibility(View.VISIBLE);
      message.setVisibility(View.GONE);
    }

    // set listener for submit button
    findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickSubmit();
      }
    });

    cardNumberView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Runs on every edit. The formatters call setText, which fires this watcher again, but
        // they only do so when the text actually changes, so the second pass ends the chain.
        formatCardNumber();
        if (isReadyToValidate) {
          validateCardNumber();
        }
      }
    });
    cardMonthView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (isReadyToValidate) {
          validateCardExpiration();
        }
      }
    });
    cardYearView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (isReadyToValidate) {
          validateCardExpiration();
        }
      }
    });
    cardCcvView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (isReadyToValidate) {
          validateCardCcv();
        }
      }
    });
    cardNameView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (isReadyToValidate) {
          validateCardName();
        }
      }
    });
    cardZipView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (isReadyToValidate) {
          validateCardZip();
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    cogiService.bind(this);
    // Covers a proxy that is already connected when bind returns, so the user lookup runs without
    // waiting for a connection callback.
    if (cogiService.isConnected()) {
      onCogiServiceConnected();
    }

    // Clears any failure message left over from an earlier attempt.
    generalErrorView.setVisibility(View.GONE);

    FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Payment Info");
  }

  @Override
  protected void onPause() {
    cogiService.unbind(this);
    // Cancelling makes the task's onPostExecute skip the activity callbacks and its onCancelled
    // dismiss the progress dialog.
    if (changeBillingInfoTask != null) {
      changeBillingInfoTask.cancel(true);
      changeBillingInfoTask = null;
    }
    super.onPause();
  }

  @Override
  public void onCogiServiceConnected() {
    // Only fills the user when the intent gave none. A RemoteException leaves it null, and
    // submitting then validates the fields but sends nothing.
    if (user == null) {
      try {
        user = cogiService.getCurrentUser();
      } catch (RemoteException ignored) {
      }
    }
  }

  @Override
  public void onCogiServiceDisconnected() {
  }

  private void onClickSubmit() {
    // From this point the text watchers validate each field as it changes.
    isReadyToValidate = true;
    generalErrorView.setVisibility(View.GONE);
    // validate runs before the user check, so field errors are shown even when there is no user to
    // submit for.
    if (validate() && user != null) {

      // Removes the grouping spaces inserted by formatCardNumber before the number is classified
      // and sent.
      String number = cardNumberView.getText().toString().replace(" ", "");
      String cardType = PaymentDetails.CardType.typeFromCardNumber(number);
      final StringBuilder expirationSB = new StringBuilder();
      // Month and year are each padded to two characters and joined month-first, e.g. month "3"
      // and year "27" give "0327".
      if (cardMonthView.getText().length() < 2) {
        expirationSB.append("0");
      }
      expirationSB.append(cardMonthView.getText());

      if (cardYearView.getText().length() < 2) {
        expirationSB.append("0");
      }

      // add the year to builder
      expirationSB.append(cardYearView.getText());

      final BillingInfo billingInfo = new BillingInfo(cardType, number, cardNameView.getText().toString(), expirationSB.toString(),
              cardCcvView.getText().toString(), cardZipView.getText().toString());

      // kick off a background task to actually update the payment info
      changeBillingInfoTask = new ChangeBillingInfoTask(this, user, billingInfo);

      // start the async task
      changeBillingInfoTask.execute();
    }
  }

  /**
   * Returns RESULT_OK with the user and the fresh auth token, then closes the form.
   */
  void onPaymentInfoUpdated(PaymentDetails paymentDetails, String authToken) {
    Intent intent = new Intent();
    intent.putExtra(EXTRA_USER, user);
    intent.putExtra(EXTRA_AUTH_TOKEN, authToken);
    setResult(RESULT_OK, intent);
    finish();
  }

  void onPaymentInfoUpdateFailed(String message) {
    generalErrorView.setText(message);
    generalErrorView.setVisibility(View.VISIBLE);
  }

  /**
   * Each validator is called on its own line so that every field updates its error state; chaining
   * them directly with && would stop at the first invalid field.
   */
  private boolean validate() {
    final boolean validCardNumber = validateCardNumber();
    final boolean validCardExpiration = validateCardExpiration();
    final boolean validCardCcv = validateCardCcv();
    final boolean validCardName = validateCardName();
    final boolean validCardZip = validateCardZip();

    return validCardExpiration && validCardNumber && validCardCcv && validCardName && validCardZip;
  }

  /**
   * Valid when the text has more than 12 characters once spaces are ignored, i.e. at least 13.
   */
  private boolean validateCardNumber() {
    boolean valid = false;
    if (cardNumberView != null && cardNumberView.getText() != null && cardNumberView.getText().length() > 0) {
      Editable editable = cardNumberView.getText();
      String numbersOnly = "";
      for (int i = 0; i < editable.length(); i++) {
        if (' ' != editable.charAt(i)) {
          numbersOnly += editable.charAt(i);
        }
      }
      if (numbersOnly.length() > 12) {
        valid = true;
      }
    }
    if (valid) {
      cardNumberLayout.setError(null);
    } else {
      cardNumberLayout.setError(getString(R.string.err_card_number));
    }
    return valid;
  }

  /**
   * Compares the two-digit year against the last two digits of the current year. For example, when
   * that is 30, a card year of 31 passes. A card year of 30 passes only if the month is at least
   * the current month; Calendar.MONTH is zero-based, hence the +1. A card year of 29 fails with
   * the expired message, while empty or non-numeric input keeps the generic expiration message.
   */
  private boolean validateCardExpiration() {
    boolean valid = false;
    int errorMessageResIfInvalid = R.string.registration_err_expiration;
    if (cardMonthView != null && cardYearView != null && !TextUtils.isEmpty(cardMonthView.getText()) && !TextUtils.isEmpty(cardYearView.getText())) {
      try {
        int cardYear = Integer.parseInt(cardYearView.getText().toString());
        int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
        if (cardYear > year || ((cardYear == year) && Integer.parseInt(cardMonthView.getText().toString()) >= (Calendar.getInstance().get(Calendar.MONTH) + 1))) {
          valid = true;
        } else {
          errorMessageResIfInvalid = R.string.registration_err_expired;
        }
      } catch (NumberFormatException e) {
        // not a number, leave invalid
      }
    }
    if (valid) {
      cardYearLayout.setError(null);
      cardMonthLayout.setError(null);
      expirationErrorView.setVisibility(View.GONE);
    } else {
      // A single space turns both layouts to their error state without text of their own; the
      // message is shown once in expirationErrorView.
      cardYearLayout.setError(" ");
      cardMonthLayout.setError(" ");
      expirationErrorView.setText(errorMessageResIfInvalid);
      expirationErrorView.setVisibility(View.VISIBLE);
    }
    return valid;
  }

  private boolean validateCardCcv() {
    boolean valid = false;
    // Valid when at least 3 characters are entered.
    if (cardCcvView != null && cardCcvView.getText() != null && cardCcvView.getText().length() > 2) {
      valid = true;
    }
    if (valid) {
      cardCcvLayout.setError(null);
    } else {
      cardCcvLayout.setError(getString(R.string.registration_err_ccv));
    }
    return valid;
  }

  private boolean validateCardName() {
    boolean valid = false;
    if (cardNameView != null && !TextUtils.isEmpty(cardNameView.getText())) {
      valid = true;
    }
    if (valid) {
      cardNameLayout.setError(null);
    } else {
      cardNameLayout.setError(getString(R.string.registration_err_name));
    }
    return valid;
  }

  private boolean validateCardZip() {
    boolean valid = false;
    // Valid when at least 5 characters are entered.
    if (cardZipView != null && cardZipView.getText() != null && cardZipView.getText().length() >= 5) {
      valid = true;
    }
    if (valid) {
      cardZipLayout.setError(null);
    } else {
      cardZipLayout.setError(getString(R.string.registration_err_zip));
    }
    return valid;
  }

  /**
   * Amex numbers use formatAmex; every other type, including an unrecognised one, uses the
   * 4-4-4-rest grouping of formatVisa.
   */
  private void formatCardNumber() {
    Editable editable = null;
    if(cardNumberView != null && cardNumberView.getText() != null) {
      editable = cardNumberView.getText();
    }

    if (editable != null && editable.length() > 0) {
      String numbersOnly = editable.toString().replace(" ", "");
      String cardType = PaymentDetails.CardType.typeFromCardNumber(numbersOnly);
      if ("Amex".equals(cardType)) {
        formatAmex(editable);
      } else if ("Discover".equals(cardType)) {
        formatVisa(editable);
      } else if ("MasterCard".equals(cardType)) {
        formatVisa(editable);
      } else if ("Visa".equals(cardType)) {
        formatVisa(editable);
      } else {
        formatVisa(editable);
      }
    }
  }

  /**
   * Strips spaces and regroups the digits as 4-4-4-rest, moving the cursor to match. The cursor is
   * lowered for spaces removed according to the check below, then raised once for each inserted
   * space before it. For example, "12345" with the cursor at 5 becomes "1234 5" with the cursor at
   * 6.
   */
  private void formatVisa(Editable editable) {
    if (editable != null) {
      int start = cardNumberView.getSelectionStart();
      String numbersOnly = "";
      for (int i = 0; i < editable.length(); i++) {
        if (' ' != editable.charAt(i)) {
          numbersOnly += editable.charAt(i);
        } else {
          if (start >= (editable.length() - i)) {
            start--;
          }
        }
      }
      String formatted = numbersOnly;
      if (numbersOnly.length() > 12) {
        formatted = numbersOnly.substring(0, 4) + " " + numbersOnly.substring(4, 8) + " " + numbersOnly.substring(8, 12) + " " + numbersOnly.substring(12);
        if (start > 12) {
          start++;
        }
        if (start > 8) {
          start++;
        }
        if (start > 4) {
          start++;
        }
      } else if (numbersOnly.length() > 8) {
        formatted = numbersOnly.substring(0, 4) + " " + numbersOnly.substring(4, 8) + " " + numbersOnly.substring(8);
        if (start > 8) {
          start++;
        }
        if (start > 4) {
          start++;
        }
      } else if (numbersOnly.length() > 4) {
        formatted = numbersOnly.substring(0, 4) + " " + numbersOnly.substring(4);
        if (start > 4) {
          start++;
        }
      }
      // Skipping setText when nothing changed stops the watcher from re-entering indefinitely.
      if (!formatted.equals(editable.toString())) {
        cardNumberView.setText(formatted);
        cardNumberView.setSelection(start);
      }
    }
  }

  /**
   * Same approach as formatVisa but with 4-6-rest grouping, e.g. the eleven digits "12345678901"
   * become "1234 567890 1".
   */
  private void formatAmex(Editable editable) {
    if (editable != null) {
      int start = cardNumberView.getSelectionStart();
      String numbersOnly = "";
      for (int i = 0; i < editable.length(); i++) {
        if (' ' != editable.charAt(i)) {
          numbersOnly += editable.charAt(i);
        } else {
          if (start >= (editable.length() - i)) {
            start--;
          }
        }
      }
      String formatted = numbersOnly;
      if (numbersOnly.length() > 10) {
        formatted = numbersOnly.substring(0, 4) + " " + numbersOnly.substring(4, 10) + " " + numbersOnly.substring(10);
        if (start > 10) {
          start++;
        }
        if (start > 4) {
          start++;
        }
      } else if (numbersOnly.length() > 4) {
        formatted = numbersOnly.substring(0, 4) + " " + numbersOnly.substring(4);
        if (start > 4) {
          start++;
        }
      }
      if (!formatted.equals(editable.toString())) {
        cardNumberView.setText(formatted);
        cardNumberView.setSelection(start);
      }
    }
  }
}
