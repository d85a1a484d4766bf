/*
 * Holds one row of the frequent-calls list: a contact, a display name, a phone number, the
 * last-call time and a call count, filled in through setters by the fragment's loader tasks. The
 * adapter merges rows by number and orders them with COMPARATOR, then calls updateView to copy the
 * fields into a recycled row's views.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

import java.util.Comparator;

public class FrequentCall {

    public static final String LOG_TAG = FrequentCall.class.getSimpleName();

    private Contact contact;
    private String contactName;
    private PhoneNumber phoneNumber;
    private long date;
    private int timesCalled;



    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTimesCalled(int timesCalled) {this.timesCalled = timesCalled;}

    /**
     * Formats the stored epoch-millisecond time relative to now, such as "3 hours ago", so the
     * text depends on the moment it is called.
     */
    public CharSequence getDate() {
        return DateUtils.getRelativeTimeSpanString(date);
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public int getTimesCalled() {return timesCalled;}

    public void updateView(FrequentCallsAdapter.ViewInfo viewInfo, Context context) {
        viewInfo.from_name.setText(contactName);
        viewInfo.from_number.setText(PhoneNumberUtils.formatNumber(phoneNumber.getPhoneNumber()));
        viewInfo.number_type.setText(phoneNumber.getTypeLabel(context));
        viewInfo.call_date.setText(getDate());

        // Falls back to the default drawable when the contact has no thumbnail; contact must have
        // been set first, or this line throws.
        if (contact.getContactThumbnail(context) != null)
            viewInfo.thumbnail.setImageBitmap(contact.getContactThumbnail(context));
        else
            viewInfo.thumbnail.setImageResource(R.drawable.default_contact);
    }

    @Override
    public String toString() {
        String text = "";
        text += "name: " + contactName +  ", ";
        text += "phone: " + phoneNumber +  ", ";
        text += "type: " + getDate();
        return text;
    }

    public static final Comparator<FrequentCall> COMPARATOR
            = new Comparator<FrequentCall>() {
        @Override
        public int compare(FrequentCall s1, FrequentCall s2) {
            return (s2.getTimesCalled() - s1.getTimesCalled());
        }
    };
}
