/*
 * Shows a card-payment form inside a ViewSwitcher whose child 0 is the editable form and child 1 a
 * read-only summary of saved PaymentDetails. prepopulate stores details and fills the summary plus
 * some form fields, and tapping the summary switches back to the form. Text watchers reformat the
 * card number into spaced groups, hide each field's error as it is edited and mark the form as
 * changed. Losing focus validates the field left plus every field before it in form order. Each
 * visible check ends in updateFormValidation, which builds a BillingInfo for the Listener when all
 * five checks pass, or hands it null when the field just checked failed.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.MaxValueInputFilter;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

import java.util.Calendar;

/**
 * Fragment for displaying billing information.
 */
public class BillingInfoFragment extends Fragment {

	public static final String LOG_TAG = "BillingInfoFragment";
	
	/**
	 * Details last given to prepopulate; null keeps the edit form showing and makes
	 * hasPrepopulatedInfoChanged report true.
	 */
	private PaymentDetails prepopulatedDetails;
	
	/**
	 * Set by the shared watcher on any change in the six inputs and cleared at the end of
	 * updatePrepopulatedData, so it tells whether the form changed since it was last filled.
	 */
	private boolean prepoluatedInfoChanged;
	
	/**
	 * Child 0 is the edit form and child 1 the summary; with two children showNext toggles between
	 * them, so each caller checks getDisplayedChild before calling it.
	 */
	private ViewSwitcher switcher;
	
	/**
	 * Read-only summary views filled from prepopulatedDetails in updatePrepopulatedData.
	 */
	private TextView cardNumberSummary;
	private TextView expirationSummary;
	private ImageView cardSummaryIcon;
	
	private EditText cardNumber;
	private TextView cardNumberError;
	private EditText expirationMonth;
	private EditText expirationYear;
	private EditText ccv;
	private EditText cardName;
	private EditText cardZip;
	private ImageView cardIcon;
	
	private TextView expirationError;
	private TextView ccvError;
	private TextView cardNameError;
	private TextView cardZipError;
	
	/**
	 * Receives form results; may be null, in which case validation still runs but nothing is
	 * reported.
	 */
	private Listener listener;
	
	public BillingInfoFragment() {
		// Blank
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view field below is null until this runs, which is why updatePrepopulatedData
		// checks switcher before touching any view.
		View root = inflater.inflate(R.layout.fragment_billing_info, container, false);
		
		switcher = (ViewSwitcher) root.findViewById(R.id.switcher);
		
		expirationSummary = (TextView) root.findViewById(R.id.exp_summary);
		cardNumberSummary = (TextView) root.findViewById(R.id.card_number_summary);
		cardSummaryIcon = (ImageView) root.findViewById(R.id.card_summary_icon);
		
		cardNumber = (EditText) root.findViewById(R.id.card_number);
		cardNumberError = (TextView) root.findViewById(R.id.card_number_error);
		
		expirationMonth = (EditText) root.findViewById(R.id.expiration_month);
		expirationYear = (EditText) root.findViewById(R.id.expiration_year);
		
		cardName = (EditText) root.findViewById(R.id.card_name);
		cardZip = (EditText) root.findViewById(R.id.card_zip);
		ccv = (EditText) root.findViewById(R.id.ccv);
		
		expirationError = (TextView) root.findViewById(R.id.expiration_error);
		ccvError = (TextView) root.findViewById(R.id.ccv_error);
		cardNameError = (TextView) root.findViewById(R.id.card_name_error);
		cardZipError = (TextView) root.findViewById(R.id.card_zip_error);
		
		cardIcon = (ImageView) root.findViewById(R.id.card_icon);
		
		// One watcher shared by all six inputs marks the form as edited; programmatic setText
		// fires it too, which updatePrepopulatedData undoes afterwards.
		TextWatcher watcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				prepoluatedInfoChanged = true;
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Blank
			}
			
			public void afterTextChanged(Editable s) {
				// Blank
			}
		};
		
		cardNumber.addTextChangedListener(watcher);
		expirationMonth.addTextChangedListener(watcher);
		expirationYear.addTextChangedListener(watcher);
		cardName.addTextChangedListener(watcher);
		cardZip.addTextChangedListener(watcher);
		ccv.addTextChangedListener(watcher);
		
		// Reformats on every edit; formatCardNumber may call setText, which re-enters this
		// watcher, but the second pass finds the text already formatted and stops.
		cardNumber.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {
	        	// Format the card number
	        	formatCardNumber();
	        	
	        	// Any edit clears the card number error; it reappears only at the next validation.
	        	cardNumberError.setVisibility(View.GONE);
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {

	        }
	    });
		cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "cardNumber.onFocusChange(..., " + hasFocus  + ")");
				}
				
				// Only losing focus validates, so partial input isn't flagged while the user
				// types.
				if (!hasFocus) {
					validateCardNumber(true);
				}
				
			}
		});
		
		expirationMonth.setFilters(new InputFilter[] { new MaxValueInputFilter(12) });
		expirationYear.setFilters(new InputFilter[] { new MaxValueInputFilter(99) });
		expirationMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "expirationMonth.onFocusChange(..., " + hasFocus  + ")");
				}
				// Moving between month and year keeps one of the pair focused, so validation waits
				// until focus leaves both; the card number is checked first because it comes
				// before expiration in the form.
				if (!hasFocus && !expirationYear.hasFocus()) {
					validateCardNumber(true);
					validateExpiration(true);
				}
				
			}
		});
		expirationYear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "expirationYear.onFocusChange(..., " + hasFocus  + ")");
				}
				if (!hasFocus && !expirationMonth.hasFocus()) {
					validateCardNumber(true);
					validateExpiration(true);
				}
				
			}
		});
		// One watcher for both expiration inputs, since they share a single error view.
		TextWatcher expirationWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Blank
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				expirationError.setVisibility(View.GONE);
			}
		};
		
		expirationMonth.addTextChangedListener(expirationWatcher);
		expirationYear.addTextChangedListener(expirationWatcher);
		
		ccv.setFilters(new InputFilter[] { new MaxValueInputFilter(9999) });
		ccv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Blank
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				ccvError.setVisibility(View.GONE);
			}
		});
		
		ccv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "ccv.onFocusChange(..., " + hasFocus  + ")");
				}
				// Each later field's focus loss re-validates all earlier fields, so a skipped
				// field gets flagged; checks run in form order and each one reports to
				// updateFormValidation.
				if (!hasFocus) {
					validateCardNumber(true);
					validateExpiration(true);
					validateCcv(true);
				}
				
			}
		});
		
		cardName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Blank
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				cardNameError.setVisibility(View.GONE);
			}
		});
		
		cardName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "cardName.onFocusChange(..., " + hasFocus  + ")");
				}
				if (!hasFocus) {
					validateCardNumber(true);
					validateExpiration(true);
					validateCcv(true);
					validateCardName(true);
				}
				
			}
		});
		
		cardZip.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//  Blank
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Blank
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				cardZipError.setVisibility(View.GONE);
			}
		});
		
		cardZip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "cardZip.onFocusChange(..., " + hasFocus  + ")");
				}
				// Leaving the last field runs all five checks.
				if (!hasFocus) {
					validateCardNumber(true);
					validateExpiration(true);
					validateCcv(true);
					validateCardName(true);
					validateCardZip(true);
				}
				
			}
		});
		
		cardZip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "cardZip.onEditorAction(..., " + actionId  + ", ...)");
				}
				// Pressing Done on the last field runs all five checks, each showing its own
				// error; returning false leaves the action unconsumed so the default Done handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateCardNumber(true);
					validateExpiration(true);
					validateCcv(true);
					validateCardName(true);
					validateCardZip(true);
				}
				return false;
			}
		});
		
		// Tapping the summary reopens the edit form.
		root.findViewById(R.id.summary).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickEdit();
				
			}
		});
		return root;
	}
	
	
	/**
	 * Can be called before the views exist; the details are stored and applied then, or later in
	 * onResume.
	 */
	public synchronized void prepopulate(PaymentDetails details) {
		this.prepopulatedDetails = details;
		updatePrepopulatedData();
	}
	
	public boolean hasPrepopulatedInfoChanged() {
		// True when nothing was prepopulated or the form changed since the last fill.
		return prepopulatedDetails == null || prepoluatedInfoChanged;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Applies details that prepopulate may have received before the views were created,
		// unless the user has already edited the form.
		if (!prepoluatedInfoChanged) {
			updatePrepopulatedData();
		}
	}
	
	synchronized void updatePrepopulatedData() {
		// Does nothing before onCreateView, since switcher is still null then.
		if (switcher != null) {
			if (prepopulatedDetails == null) {
				if (switcher.getDisplayedChild() != 0) {
					switcher.showNext();
				}
			} else {
				cardNumberSummary.setText(prepopulatedDetails.getCardSummary());
				expirationSummary.setText(prepopulatedDetails.getExpirationSummary());
				// An unrecognized or null cardType falls back to the generic icon, because equals
				// is called on the literal.
				if ("Amex".equals(prepopulatedDetails.cardType)) {
					cardSummaryIcon.setImageResource(R.drawable.card_amex);
	        	} else if ("Discover".equals(prepopulatedDetails.cardType)) {
	        		cardSummaryIcon.setImageResource(R.drawable.card_discover);
	        	} else if ("MasterCard".equals(prepopulatedDetails.cardType)) {
	        		cardSummaryIcon.setImageResource(R.drawable.card_master);
	        	} else if ("Visa".equals(prepopulatedDetails.cardType)) {
	        		cardSummaryIcon.setImageResource(R.drawable.card_visa);
	        	} else { // Unknown
	        		cardSummaryIcon.setImageResource(R.drawable.card_generic);
	        	}
				
				// The summary is shown only after its views are filled.
				if (switcher.getDisplayedChild() != 1) {
					switcher.showNext();
				}
				cardName.setText(prepopulatedDetails.nameOnCard);
				cardZip.setText(prepopulatedDetails.zip);
				expirationYear.setText(prepopulatedDetails.getExpirationYear());
				expirationMonth.setText(prepopulatedDetails.getExpirationMonth());
				// Must come last: the setText calls above fire the shared watcher, which would
				// otherwise leave the form marked as edited.
				prepoluatedInfoChanged = false;
			}
		}
	}
	
	/**
	 * No-op when the form is already showing; otherwise switches to it and tells the listener with
	 * proceed false.
	 */
	void onClickEdit() {
		if (switcher.getDisplayedChild() != 0) {
			switcher.showNext();
			if (listener != null) {
				listener.onBillingInfoSwitchToEdit(false);
			}
		}		
	}
	
	public void setListener(Listener listener) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "setListener(" + listener + ")");
		}
		this.listener = listener;
	}
	
	public void setEnabled(boolean enabled) {
		// cardNumber's enabled state stands for all six inputs, so the rest are only touched when
		// it differs from the request.
		if (enabled != this.cardNumber.isEnabled()) {
			this.cardNumber.setEnabled(enabled);
			this.expirationMonth.setEnabled(enabled);
			this.expirationYear.setEnabled(enabled);
			this.ccv.setEnabled(enabled);
			this.cardName.setEnabled(enabled);
			this.cardZip.setEnabled(enabled);
		}
	}
	
	public boolean validate() {
		// Short-circuits at the first failing check, so only that field's error is shown and later
		// fields keep their current error state; each check that runs also calls
		// updateFormValidation.
		return validateCardNumber(true) && 
				validateExpiration(true) &&
				validateCcv(true) && 
				validateCardName(true) && 
				validateCardZip(true);
	}
	
	/**
	 * With showError false it only computes the result, which is how updateFormValidation calls it
	 * without recursing.
	 */
	public boolean validateCardNumber(boolean showError) {
		boolean valid;
		if (cardNumber == null || cardNumber.getText() == null || cardNumber.getText().length() <= 0) {
			valid = false;
		} else {
			// Strip spaces
			CharSequence input = cardNumber.getText();
			// Only spaces are removed and any other character counts, so 13 or more remaining
			// characters pass: 1234 5678 9012 3 strips to 13 and is valid.
			String digits = "";
			for(int i=0; i<input.length(); i++) {
				if(' ' != input.charAt(i)) {
					digits += input.charAt(i);
				}
			}
			valid = digits.length() > 12;
		}
		
		if (showError) {
			if (!valid) {
				cardNumberError.setText(R.string.err_card_number);
				cardNumberError.setVisibility(View.VISIBLE);
				
			} else {
				cardNumberError.setVisibility(View.GONE);
			}
			// Passes !valid so the listener is told null only when this field failed.
			updateFormValidation(!valid);
		}
		
		return valid;
	}
	
	public boolean validateExpiration(boolean showError) {
		boolean valid;
		// Stays the generic message for empty or unparseable input; replaced by the expired
		// message only when both numbers parse but lie in the past.
		int messageId = R.string.registration_err_expiration;
		if (expirationMonth == null || expirationYear == null ||
				TextUtils.isEmpty(expirationMonth.getText()) || TextUtils.isEmpty(expirationYear.getText())) {
			valid = false;
		} else {
			try {
				int year = Integer.parseInt(expirationYear.getText().toString());
				// The two-digit year entered is compared with the last two digits of the current
				// year.
				int thisYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
				// The month matters only in the current year; Calendar.MONTH is zero-based, so +1
				// matches input 1 to 12, and the >= lets a card expiring this month pass.
				valid = year > thisYear || 
						(year == thisYear &&  Integer.parseInt(expirationMonth.getText().toString()) >= (Calendar.getInstance().get(Calendar.MONTH) + 1));
				
				if (!valid) { // If we know it's expired, let's let the user know that, otherwise, let 'em know it's invalid.
					messageId = R.string.registration_err_expired;
				}
			} catch (NumberFormatException e) {
				// Also covers a non-numeric month, since its parse runs inside the same try.
				valid = false;
			}
		}
		
		if (showError) {
			if (!valid) {
				expirationError.setText(messageId);
				expirationError.setVisibility(View.VISIBLE);
			} else {
				expirationError.setVisibility(View.GONE);
			}
			updateFormValidation(!valid);
		}
		
		return valid;
	}
	
	public boolean validateCcv(boolean showError) {
		// Needs at least three characters; the content is not otherwise checked here.
		boolean valid = ccv != null && ccv.getText() != null && ccv.getText().length() > 2;
		
		if (showError) {
			if (!valid) {
				ccvError.setText(R.string.registration_err_ccv);
				ccvError.setVisibility(View.VISIBLE);
			} else {
				ccvError.setVisibility(View.GONE);
			}
			updateFormValidation(!valid);
		}
		return valid;
	}
	
	public boolean validateCardName(boolean showError) {
		boolean valid = cardName != null && !TextUtils.isEmpty(cardName.getText());
		
		if (showError) {
			if (!valid) {
				cardNameError.setText(R.string.registration_err_name);
				cardNameError.setVisibility(View.VISIBLE);
			} else {
				cardNameError.setVisibility(View.GONE);
			}
			updateFormValidation(!valid);
		}
		
		return valid;
	}
	
	public boolean validateCardZip(boolean showError) {
		// Five or more characters pass.
		boolean valid = cardZip != null && cardZip.getText() != null && cardZip.getText().length() >= 5;
		
		if (showError) {
			if (!valid) {
				cardZipError.setText(R.string.registration_err_zip);
				cardZipError.setVisibility(View.VISIBLE);
			} else {
				cardZipError.setVisibility(View.GONE);
			}
			updateFormValidation(!valid);
		}
		
		return valid;
	}

	/**
	 * Runs all five checks silently; the parameter only decides whether a failure notifies the
	 * listener.
	 */
	private void updateFormValidation(boolean showError) {
		if (validateCardNumber(false) &&
				validateExpiration(false) &&
				validateCcv(false) &&
				validateCardName(false) &&
				validateCardZip(false)) {
			if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(LOG_TAG, "updateFormValidation(" + showError + ") validates");
			}
			if (listener != null) {
				// Spaces inserted by the formatter are removed before the number is typed and
				// sent.
				String number = cardNumber.getText().toString().replace(" ", "");
				String cardType = PaymentDetails.CardType.typeFromCardNumber(number);
				StringBuilder expiration = new StringBuilder();
				// Builds MMYY with zero padding: month 3 and year 7 give 0307, month 11 and year
				// 29 give 1129.
				if (expirationMonth.getText().length() < 2) {
					expiration.append("0");
				}
				expiration.append(expirationMonth.getText());
				
				if (expirationYear.getText().length() < 2) {
					expiration.append("0");
				}
				expiration.append(expirationYear.getText());
				
				BillingInfo info = new BillingInfo(cardType, number, cardName.getText().toString(), expiration.toString(), ccv.getText().toString(), cardZip.getText().toString());
				listener.onBillingInfoChanged(info);
			} else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(LOG_TAG, "updateFormValidation validates, but there is no listener.");
			}
		} else {
			if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(LOG_TAG, "updateFormValidation(" + showError + ") does not validate");
			}
			// When the form is invalid but the triggering field itself passed, the listener is not
			// called at all and keeps the last value it received.
			if (showError && listener != null) {
				listener.onBillingInfoChanged(null);
			}
		}
	}


	public View getFocusField() {
		return cardNumber;
	}
	
	private void formatCardNumber() {
		Editable s = cardNumber == null || cardNumber.getText() == null ? null : cardNumber.getText();
		if (s == null) {
			cardIcon.setImageResource(R.drawable.card_generic);
		} else if (s.length() > 0){
			String number = s.toString().replace(" ", "");
			String cardType = PaymentDetails.CardType.typeFromCardNumber(number);
        	// Amex is grouped 4-6-rest; every other type, unknown included, is grouped 4-4-4-rest.
        	if ("Amex".equals(cardType)) {
        		cardIcon.setImageResource(R.drawable.card_amex);
        		formatAmex(s);
        	} else if ("Discover".equals(cardType)) {
        		cardIcon.setImageResource(R.drawable.card_discover);
        		formatVisa(s);
        	} else if ("MasterCard".equals(cardType)) {
        		cardIcon.setImageResource(R.drawable.card_master);
        		formatVisa(s);
        	} else if ("Visa".equals(cardType)) {
        		cardIcon.setImageResource(R.drawable.card_visa);
        		formatVisa(s);
        	} else { // Unknown
        		cardIcon.setImageResource(R.drawable.card_generic);
        		formatVisa(s);
        	}
        } else {
        	cardIcon.setImageResource(R.drawable.card_generic);
        }
	}

	/**
	 * Rewrites the text with a space after the 4th, 8th and 12th digit, as far as the length
	 * reaches, and moves the cursor past each space inserted ahead of it.
	 */
	private void formatVisa(Editable s) {
        if (s == null) return;
        
        int pos = cardNumber.getSelectionStart();
        
        // Strip spaces
        String digits = "";
        for(int i=0; i<s.length(); i++) {
        	if(' ' != s.charAt(i)) {
        		digits += s.charAt(i);
        	} else {
        		if (pos >= s.length() - i) {
        			--pos;
        		}
        	}
        }
        // Stick in spaces
        if(digits.length() > 12 ) {
            // Thirteen digits 1234567890123 with the cursor at 13 become 1234 5678 9012 3; pos
            // passes 12, 8 and 4, rising to 16, the end of the new text.
            digits = digits.substring(0,4) + " " +
                    digits.substring(4,8) + " " +
                    digits.substring(8,12) + " " +
                    digits.substring(12);
            if (pos > 12) {
            	pos++;
            }
            if (pos > 8) {
            	pos++;
            }
            if (pos > 4) {
            	pos++;
            }
        }else if (digits.length() > 8) {
            digits = digits.substring(0,4) + " " +
                    digits.substring(4,8) + " " +
                    digits.substring(8);
            if (pos > 8) {
            	pos++;
            }
            if (pos > 4) {
            	pos++;
            }
        } else if(digits.length() > 4) {
            digits = digits.substring(0,4) + " " +
                    digits.substring(4);
            if (pos > 4) {
            	pos++;
            }
        }
        // Only writes when the text changed, since setText fires the card-number watchers again;
        // this check ends that re-entry.
        if (!digits.equals(s.toString())) {
        	cardNumber.setText(digits);
        	cardNumber.setSelection(pos);
        }
    }
	
	/**
	 * Same approach as formatVisa, with spaces after the 4th and 10th digit.
	 */
	private void formatAmex(Editable s) {
        if (s == null) return;

        int pos = cardNumber.getSelectionStart();

        // Strip spaces
        String digits = "";
        for(int i=0; i<s.length(); i++) {
        	if(' ' != s.charAt(i)) {
        		digits += s.charAt(i);
        	} else {
        		if (pos >= s.length() - i) {
        			--pos;
        		}
        	}
        }
        if(digits.length() > 10 ) {
            // Fifteen digits 123456789012345 with the cursor at 15 become 1234 567890 12345, and
            // pos rises to 17, the new end.
            digits = digits.substring(0,4) + " " +
                    digits.substring(4,10) + " " +
                    digits.substring(10);
            if (pos > 10) {
            	++pos;
            }
            if (pos > 4) {
            	++pos;
            }
        } else if(digits.length() > 4) {
            digits = digits.substring(0,4) + " " +
                    digits.substring(4);
            if (pos > 4) {
            	++pos;
            }
        }
        if (!digits.equals(s.toString())) {
        	cardNumber.setText(digits);
        	cardNumber.setSelection(pos);
        }
    }
	
    /**
     * onBillingInfoSwitchToEdit is called from onClickEdit with false; onBillingInfoChanged
     * receives a BillingInfo when the whole form validates, or null when a shown check fails.
     */
    public interface Listener {
        public void onBillingInfoSwitchToEdit(boolean proceed);
        
    	public void onBillingInfoChanged(BillingInfo details);
    }
}
