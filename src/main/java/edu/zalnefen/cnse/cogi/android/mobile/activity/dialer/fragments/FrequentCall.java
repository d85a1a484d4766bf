/*
 * Holds one row of the frequent-calls list: contact, display name, phone number, last-contact time
 * and call count, filled through setters by the fragment's loader tasks and drawn into a recycled
 * row by updateView. The count orders the list through COMPARATOR and is the one field the adapter
 * changes later, when it merges a duplicate number into an existing row.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

import java.util.Comparator;

public class FrequentCall
{
    public static final String LOG_TAG = "FrequentCall";

    /**
     * Orders by call count, highest first: comparing an entry called 3 times with one called 7
     * times returns 7 - 3 = 4, so the 3-call entry sorts after the 7-call one.
     */
    public static final Comparator<FrequentCall> COMPARATOR = new Comparator<FrequentCall>()
    {
        @Override
        public int compare(final FrequentCall frequentCall, final FrequentCall frequentCall2)
        {
            return frequentCall2.getTimesCalled() - frequentCall.getTimesCalled();
        }
    };

    private Contact contact;
    private String  contactName;
    private PhoneNumber phoneNumber;
    private long    date;
    private int     timesCalled;
    String result;

    public void setContact(final Contact contact)
    {
        this.contact = contact;
    }

    public void setContactName(final String contactName)
    {
        this.contactName = contactName;
    }

    public void setPhoneNumber(final PhoneNumber phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setDate(final long date)
    {
        this.date = date;
    }

    public void setTimesCalled(final int timesCalled)
    {
        this.timesCalled = timesCalled;
    }

    public CharSequence getDate()
    {
        // The stored time is read as epoch milliseconds and shown relative to now, for example "2
        // hours ago".
        return DateUtils.getRelativeTimeSpanString(date);
    }

    public PhoneNumber getPhoneNumber()
    {
        return phoneNumber;
    }

    public int getTimesCalled()
    {
        return timesCalled;
    }

    public void updateView(final FrequentCallsAdapter.ViewInfo viewHolder, final Context context)
    {
        viewHolder.from_name.setText(contactName);
        viewHolder.from_number.setText(PhoneNumberUtils.formatNumber(phoneNumber.getPhoneNumber()));
        viewHolder.number_type.setText(phoneNumber.getTypeLabel(context));
        viewHolder.call_date.setText(getDate());

        // Both branches set an image, so a recycled row never keeps the previous contact's
        // picture; contacts without a thumbnail get the bundled default.
        if (null != contact.getContactThumbnail(context))
        {
            viewHolder.thumbnail.setImageBitmap(contact.getContactThumbnail(context));
        }
        else
        {
            viewHolder.thumbnail.setImageResource(R.drawable.default_contact);
        }
    }

    @Override
    public String toString()
    {
        result = ("name: " + contactName + ", ");
        result = result + ("phone: " + phoneNumber + ", ");
        result = result + ("type: " + getDate());

        return result;
    }

}
