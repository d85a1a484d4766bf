/*
 * Drives a phone keypad screen: digit keys build a formatted number in a text view, backspace
 * trims it, and the dial button hands the result to the hosting DialerActivity. The activity also
 * supplies the caller's from number and handles contact search, help and changes to the from
 * number. onAttach stores the activity, onCreateView wires the buttons, and onResume loads the
 * meeting-mode placeholder and fills the from-number display, so the key and backspace listeners
 * depend on onResume having run. When the number field holds exactly the placeholder it counts as
 * empty: keys and backspace discard it, and dialing it starts a call with an empty target. Numbers
 * that InternationalCallsAssistant does not accept as US format are refused, and a notice is shown
 * instead of typing or dialing them.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.List;

public class KeypadFragment extends Fragment {

	public static final String LOG_TAG = "KeypadFragment";

	private TextView currentNumber;
	/**
	 * Host activity, set in onAttach; attaching to any other activity type throws at the cast.
	 */
	private DialerActivity activity;
	/**
	 * Upper-cased meeting_mode string, reloaded on every resume; the number field compares against
	 * it with exact equality to detect the placeholder.
	 */
	private String meetingModeNumber;
	private TextView fromNumberDisplay;
	private TextView fromNumberTitle;
	/**
	 * Notice shown when a key press would produce a number outside US format; backspace and a long
	 * press on backspace hide it again.
	 */
	private View intCallsMessage;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (DialerActivity) activity;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_keypad, null);

		 intCallsMessage =  rootView.findViewById(R.id.internationalcallLayoutKeypad);
		 // Starts hidden; only OnClickKeypadListener makes it visible.
		 intCallsMessage.setVisibility(View.INVISIBLE);
		 
		currentNumber = (TextView) rootView.findViewById(R.id.currentNumber);
		// Starts empty so that onResume can decide whether to put the placeholder into it.
		currentNumber.setText(null);

		final View button1 = rootView.findViewById(R.id.button1);
		final View button2 = rootView.findViewById(R.id.button2);
		final View button3 = rootView.findViewById(R.id.button3);
		final View button4 = rootView.findViewById(R.id.button4);
		final View button5 = rootView.findViewById(R.id.button5);
		final View button6 = rootView.findViewById(R.id.button6);
		final View button7 = rootView.findViewById(R.id.button7);
		final View button8 = rootView.findViewById(R.id.button8);
		final View button9 = rootView.findViewById(R.id.button9);
		final View button0 = rootView.findViewById(R.id.button0);
		final View buttonSearchContacts = rootView
				.findViewById(R.id.button_search);
		final View buttonPlaceCall = rootView.findViewById(R.id.button_dial);
		buttonPlaceCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPlaceCall();
			}
		});
		final View backspace = rootView.findViewById(R.id.backspace);

		fromNumberDisplay = (TextView) rootView.findViewById(R.id.from_number);
		// Stays hidden until onResume finds a non-null from number.
		fromNumberDisplay.setVisibility(View.GONE);
		fromNumberTitle = (TextView) rootView.findViewById(R.id.from_number_title);

		final View callfrom = rootView.findViewById(R.id.callfrom);
		// The row and its icon below both open the same from-number change in the activity.
		callfrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.changeFromNumber();
			}
		});
		final View callfromicon = rootView.findViewById(R.id.call_from_icon);
		callfromicon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.changeFromNumber();
			}
		});

		// Each digit key gets its own listener carrying the character it appends.
		button1.setOnClickListener(new OnClickKeypadListener("1"));
		button2.setOnClickListener(new OnClickKeypadListener("2"));
		button3.setOnClickListener(new OnClickKeypadListener("3"));
		button4.setOnClickListener(new OnClickKeypadListener("4"));
		button5.setOnClickListener(new OnClickKeypadListener("5"));
		button6.setOnClickListener(new OnClickKeypadListener("6"));
		button7.setOnClickListener(new OnClickKeypadListener("7"));
		button8.setOnClickListener(new OnClickKeypadListener("8"));
		button9.setOnClickListener(new OnClickKeypadListener("9"));
		button0.setOnClickListener(new OnClickKeypadListener("0"));
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intCallsMessage.setVisibility(View.INVISIBLE);
				
				String number = currentNumber.getText().toString();
				// The placeholder is removed as a whole rather than one letter at a time.
				if (meetingModeNumber.equals(number)) {
					number = "";
				} else {
					final int number_length = number.length();
					if (number_length > 0) {
						// Drops the last character of the displayed, already formatted text; the
						// remainder is formatted again below so the separators fit the shorter
						// number.
						number = number.substring(0, number_length - 1);
					} else {
						number = "";
					}
				}

				number = PhoneNumberUtils.formatNumber(number);

				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				currentNumber.setText(number);
			}
		});
		backspace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				intCallsMessage.setVisibility(View.INVISIBLE);
				// A long press clears everything, including the placeholder, without reformatting
				// or haptic feedback; returning true consumes the press so the short-click handler
				// does not also run.
				currentNumber.setText("");
				return true;
			}
		});

		buttonSearchContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.findAndCallContact();
			}
		});

		rootView.findViewById(R.id.dialer_help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.onClickHelp();
					}
				});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onResume");
		}

		final Resources r = activity.getResources();
		// Upper-cased so that it matches the text this method itself puts into the field.
		meetingModeNumber = r.getString(R.string.meeting_mode).toUpperCase();

		// All from-number display and placeholder handling is skipped when there is no from
		// number.
		if (!TextUtils.isEmpty(activity.getFromNumber())) {
			final List<Contact> fromContact = Contact.findFromPhoneNumber(getActivity(), activity.getFromNumber());

			String displayName = getString(R.string.unknown_contact);
			// Only the first matching contact is used; with none, the unknown-contact label
			// remains.
			if (fromContact.size() > 0) {
				final Contact contact = fromContact.get(0);
				displayName = contact.getShortDisplayName(getActivity());
			}
			
			// When no contact name was found, the formatted number is shown instead of the unknown
			// label; a contact whose short name equals that label is also shown by number.
			if (displayName.equals(getString(R.string.unknown_contact))) {
				fromNumberDisplay.setText(PhoneNumberUtils.formatNumber(activity.getFromNumber()));
			} else {
				fromNumberDisplay.setText(displayName);
			}

			// An empty field gets the placeholder only when calling from a number other than this
			// device; typed digits are never replaced.
			if (TextUtils.isEmpty(currentNumber.getText())) {
				if (!activity.isFromNumberLocalDevice()) {
					currentNumber.setText(meetingModeNumber);
				}
			}

			// Calling from this device has no meeting mode, so a placeholder left from an earlier
			// resume is cleared.
			if (activity.isFromNumberLocalDevice()) {
				if (meetingModeNumber.equals(currentNumber.getText().toString())) {
					currentNumber.setText("");
				}
			}
		}
		
		// Checks for null rather than empty, so an empty from number still reveals the title and
		// the display.
		if (activity.getFromNumber() != null) {
			fromNumberTitle.setText(R.string.call_from);
			fromNumberDisplay.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Handles the dial button in three cases. An empty field is refilled from the last dialed
	 * number without dialing, or a toast asks for one. The placeholder, or the from number itself,
	 * starts a call with an empty target. Any other entry is dialed only when
	 * InternationalCallsAssistant accepts it as US format and can format it. After any of these, a
	 * missing from number triggers a second toast.
	 */
	private void onClickPlaceCall() {
		
		if (TextUtils.isEmpty(currentNumber.getText())) {
			String lastDialedCallTo = PhoneNumberUtils
					.formatNumber(CogiPreferences.Call.LastDialed.get(getActivity()));
			if (lastDialedCallTo.equals("")) {
				final Toast toast = Toast.makeText(getActivity(), getActivity()
						.getText(R.string.enter_callto_number),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				currentNumber.setText(PhoneNumberUtils
						.formatNumber(CogiPreferences.Call.LastDialed
								.get(getActivity())));
			}
		} else {
			if (!meetingModeNumber.equals(currentNumber.getText().toString())) {
				// Compared with the raw from number, so this matches only when the displayed text
				// is identical to it.
				if (!currentNumber.getText().toString()
						.equals(activity.getFromNumber())) {
					
					String number = currentNumber.getText().toString();
					if (InternationalCallsAssistant.isNumberUsaFormat(number)) {
						String corrected = InternationalCallsAssistant
								.formatPhoneNumber(
										currentNumber.getText().toString(),
										getActivity());
						// A null result from formatPhoneNumber starts no call; only a warning is
						// logged.
						if (corrected != null) {
							activity.startCall(corrected);
						} else {
							Log.w(LOG_TAG,
									"corrected was null!(Keypad: 254(4/24/14))");
						}
					}else{
						Log.w(LOG_TAG, "cannot start call international number");
					}
					
				} else {
					activity.startCall("");
				}
			} else {
				activity.startCall("");
			}
		}
		// Runs after every branch, so a call may already have been started before this reminder
		// appears.
		if (activity.getFromNumber() == null) {
			final Toast toast = Toast.makeText(getActivity(),
					getActivity().getText(R.string.enter_callfrom_number),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Appends one fixed key to the number field, dropping the placeholder first, and keeps the
	 * formatted result only if it is still in US format.
	 */
	class OnClickKeypadListener implements View.OnClickListener {

		private final String key;

		OnClickKeypadListener(final String key) {
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			String currentNumberText = (String) currentNumber.getText()
					.toString();
			if (meetingModeNumber.equals(currentNumberText)) {
				currentNumberText = "";
			}
			// The whole new string is formatted, so separators are recomputed on every press.
			CharSequence newNumberText = (CharSequence) (PhoneNumberUtils
					.formatNumber(currentNumberText + key));
			// Feedback fires even when the key is refused below.
			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			
			
			String newNumberStr = (String) newNumberText;
			// A refused key leaves the field untouched, placeholder included, since the
			// placeholder was only cleared in the local copy.
			if(InternationalCallsAssistant.isNumberUsaFormat(newNumberStr)){
				
				currentNumber.setText(newNumberStr);
				
			}else{
				intCallsMessage.setVisibility(View.VISIBLE);
			}

		}
	}

}
