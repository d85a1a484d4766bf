/*
 * Runs a dialpad screen: digit buttons append to the displayed number and reformat it on each
 * press, while placing calls, changing the from-number, contact search and help are passed to the
 * hosting DialerActivity. All handlers share the text of currentNumber and the meetingModeNumber
 * placeholder, which stands in for an empty field when the from-number is not the local device.
 * meetingModeNumber is assigned only in onResume, and the key, delete and call handlers call
 * equals on it, so they rely on onResume having run first. The call button fills in the last
 * dialed number, starts a call with an empty target, or starts one with a corrected US-format
 * number.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.List;

/**
 * Fragment that displays the dialpad and provides logic and handlers to place
 * calls.
 */
public class KeypadFragment extends Fragment {
    public static final String LOG_TAG = "KeypadFragment";

    private DialerActivity activity;
    private View intCallsMessage;
    private TextView currentNumber, fromNumberDisplay, fromNumberName, fromNumberTitle;
    private String meetingModeNumber;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
         // The cast means this fragment can only be attached to a DialerActivity; any other host
         // fails here with a ClassCastException.
         activity = (DialerActivity) context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keypad, container, false);

        intCallsMessage = view.findViewById(R.id.internationalcallLayoutKeypad);
        // INVISIBLE rather than GONE keeps the message's space in the layout, so showing it later
        // does not shift the keypad.
        intCallsMessage.setVisibility(View.INVISIBLE);

        currentNumber = (TextView)view.findViewById(R.id.currentNumber);

        // Starting empty lets onResume's empty check put the meeting-mode placeholder in the
        // field.
        currentNumber.setText(null);

        View button1 = view.findViewById(R.id.button1);
        View button2 = view.findViewById(R.id.button2);
        View button3 = view.findViewById(R.id.button3);
        View button4 = view.findViewById(R.id.button4);
        View button5 = view.findViewById(R.id.button5);
        View button6 = view.findViewById(R.id.button6);
        View button7 = view.findViewById(R.id.button7);
        View button8 = view.findViewById(R.id.button8);
        View button9 = view.findViewById(R.id.button9);
        View button0 = view.findViewById(R.id.button0);
        View search_button = view.findViewById(R.id.button_search);
        View call_button = view.findViewById(R.id.button_dial);

        call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlaceCall();
            }
        });

        View deleteButton = view.findViewById(R.id.backspace);

        fromNumberDisplay = (TextView) view.findViewById(R.id.from_number);
        fromNumberDisplay.setVisibility(View.GONE);
        fromNumberName = (TextView) view.findViewById(R.id.from_number_name);
        fromNumberName.setVisibility(View.GONE);
        fromNumberTitle = (TextView) view.findViewById(R.id.from_number_title);

        View fromNumberToChange = view.findViewById(R.id.callfrom);
        fromNumberToChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeFromNumber();
            }
        });

        View callFromIcon = view.findViewById(R.id.call_from_icon);
        callFromIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeFromNumber();
            }
        });


        // Each digit button gets its own listener carrying its key string; there are no keys other
        // than 0 to 9.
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

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intCallsMessage.setVisibility(View.INVISIBLE);
                String input = currentNumber.getText().toString();
                // When the field shows the meeting-mode placeholder, backspace clears it whole
                // instead of trimming its last letter.
                if(meetingModeNumber.equals(input)){
                    input = "";
                }
                else{
                    final int len = input.length();
                    if (len > 0) {
                        input = input.substring(0, len - 1);
                    }
                }
                // The trimmed text goes back through PhoneNumber.formatPhoneNumber, as the key
                // listener does, so the field always holds formatted text; an empty field stays
                // empty.
                input = PhoneNumber.formatPhoneNumber(input);
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                currentNumber.setText(input);
            }
        });

        // Returning true consumes the long press, so the single-character delete above does not
        // also run.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                intCallsMessage.setVisibility(View.INVISIBLE);
                currentNumber.setText("");
                return true;
            }
        });

        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findAndCallContact();

            }
        });

        View helpFragment = view.findViewById(R.id.dialer_help);
        helpFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickHelp();
            }
        });

        return view;
    }


    /**
     * OnClickKeypadListener, to facilitate user input
     */
    private class OnClickKeypadListener implements View.OnClickListener {
        private final String key;

        OnClickKeypadListener(String key){
            this.key = key;
        }

        @Override
        public void onClick(View v) {
            String current = currentNumber.getText().toString();
            // The placeholder counts as empty, so the first digit replaces it: with the
            // placeholder shown, pressing 5 formats just "5".
            if(meetingModeNumber.equals(current)){
                current = "";
            }
            String phoneNum = PhoneNumber.formatPhoneNumber(current + key);
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);

            // A digit that would make the number non-US is dropped: the field keeps its old text
            // and the international message appears until delete hides it again.
            if(InternationalCallsAssistant.isNumberUsaFormat(phoneNum)) {
                currentNumber.setText(phoneNum);
            } else {
                // Show international call message
                intCallsMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onResume");

        // Re-read on every resume and upper-cased. Every comparison against the field's text uses
        // this exact form.
        meetingModeNumber = activity.getResources().getString(R.string.meeting_mode).toUpperCase();
        String fromNumber = activity.getFromNumber();
        // With no from-number, none of the from-number views or the placeholder are touched.
        if (!TextUtils.isEmpty(fromNumber)) {
            String unknown_user = getString(R.string.unknown_contact);
            String fromName;
            if (activity.isFromNumberLocalDevice()) {
                fromName = getString(R.string.local_device);
            } else {
                List<Contact> fromNumberContacts = Contact.findFromPhoneNumber(getActivity(), fromNumber);
                // When several contacts share the number, the first match supplies the name.
                if (fromNumberContacts.size() > 0) {
                    fromName = fromNumberContacts.get(0).getFullDisplayName(getActivity());
                } else {
                    fromName = unknown_user;
                }
            }

            fromNumberTitle.setText(R.string.call_from);
            // With no contact name, the formatted number takes the name line and the second line
            // is hidden, so the number is not shown twice.
            if (unknown_user.equals(fromName)) {
                fromNumberName.setText(PhoneNumber.formatPhoneNumber(activity.getFromNumber()));
                fromNumberName.setVisibility(View.VISIBLE);
                fromNumberDisplay.setVisibility(View.GONE);
            } else {
                fromNumberName.setText(fromName);
                fromNumberDisplay.setText(PhoneNumber.formatPhoneNumber(activity.getFromNumber()));
                fromNumberName.setVisibility(View.VISIBLE);
                fromNumberDisplay.setVisibility(View.VISIBLE);
            }
            // This is set in both branches; in the unknown-contact case the view stays GONE, so
            // the text has no visible effect.
            fromNumberDisplay.setText(PhoneNumber.formatPhoneNumber(activity.getFromNumber()));
            // The placeholder fills an empty field only for a non-local from-number. Switching to
            // the local device removes it again below.
            if (TextUtils.isEmpty(currentNumber.getText()) && !activity.isFromNumberLocalDevice()){
                currentNumber.setText(meetingModeNumber);
            }
            if (activity.isFromNumberLocalDevice() && meetingModeNumber.equals(currentNumber.getText().toString())){
                currentNumber.setText("");
            }
        }

    }
    /**
     * Called when the user presses the call button in the dialpad widget. If no number
     * was entered, the last dialed number is filled in. If the fromNumber is currently
     * unset, a toast is presented.
     */
    private void onClickPlaceCall() {
        String currentNum = currentNumber.getText().toString();

        // An empty field does not place a call. It fills in the last dialed number, or shows a
        // prompt if none is stored, so a second press is needed to call.
        if(TextUtils.isEmpty(currentNum)){
            String lastDialed = CallPreferences.LastDialed.get(getActivity());
            if (lastDialed.equals("")) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getText(R.string.enter_callto_number), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else{
                currentNumber.setText(PhoneNumber.formatPhoneNumber(CallPreferences.LastDialed.get(getActivity())));
            }
        }
        else if(meetingModeNumber.equals(currentNumber.getText().toString()) ||
                (currentNumber.getText().toString()).equals(activity.getFromNumber())) {
            // The placeholder, or text equal to the raw from-number, starts a call with an empty
            // target. The comparison uses the unformatted from-number, while the field holds
            // formatted text.
            activity.startCall("");
        }
        else if(InternationalCallsAssistant.isNumberUsaFormat(currentNumber.getText().toString())) {
           // InternationalCallsAssistant turns the displayed US-format text into the number handed
           // to startCall. A null result means no call is started and only a warning is logged.
           String corrected = InternationalCallsAssistant.formatPhoneNumber(currentNumber.getText().toString(),
                    getActivity());

            if(corrected != null) {
                activity.startCall(corrected);
            } else {
                Log.w(LOG_TAG, "corrected was null!(Keypad: 254(4/24/14))");
            }
        }
        else{
            // Non-US text cannot normally reach this branch, because the key listener refuses
            // digits that break US format.
            Log.w(LOG_TAG, "cannot start call international number");
        }

        // This check is independent of the branches above, so the from-number prompt can appear
        // even after a call was started or a number filled in.
        if(activity.getFromNumber() == null) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getText(R.string.enter_callfrom_number), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }


}
