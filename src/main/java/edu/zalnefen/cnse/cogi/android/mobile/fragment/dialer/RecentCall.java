/*
 * Holds one call-log row for the recent-calls list and fills that row's views in the background.
 * For each bound row, RecentCallsAdapter calls updateView, which starts an UpdaterTask. The task
 * paints the current fields at once, then on a background thread runs correct and loads the
 * contact thumbnail, and finally repaints the row or asks the adapter to remove the entry when
 * correction failed. Correction replaces a number accepted by Call.isCogiNumber with the to or
 * from number of the app's Call record found for the same time.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;

import java.util.Date;
import java.util.List;

public class RecentCall {

	public final static String LOG_TAG = "RecentCall";
    /**
     * Latest task started by updateView; replaced on each call and cleared by cancelUpdate.
     */
    private UpdaterTask updaterTask;

	/**
	 * Set after the first run of correct, successful or not, so later tasks skip that lookup.
	 */
	private boolean isCorrected = false;
	/**
	 * Set after the first thumbnail lookup, even when no contact was found, so later tasks skip
	 * it.
	 */
	private boolean contactImageIsUpdated = false;

	private String contactName;
	private String phoneNumber;
	/**
	 * Call-log type; updateView maps the CallLog.Calls incoming, outgoing and missed values to
	 * icons and hides the icon for anything else.
	 */
	private int callType;
	private String number_type;
	/**
	 * Call time in epoch milliseconds, used for the relative date text and to look up the matching
	 * Call.
	 */
	private long date;
	private Bitmap contactImage;

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setCallType(int callType) {

		this.callType = callType;
	}

	public void setNumberType(String number_type) {
		this.number_type = number_type;
	}

	public void setDate(long milleseconds) {
		this.date = milleseconds;
	}

	/**
	 * Relative text such as "5 minutes ago", computed against the current time on each call.
	 */
	public CharSequence getDate() {
		return DateUtils.getRelativeTimeSpanString(date);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Starts a new task without cancelling an earlier one; the adapter first cancels the task of
	 * whichever entry last used the same view.
	 */
	public synchronized void updateView(final RecentCallsAdapter.ViewInfo viewInfo, final RecentCallsAdapter adapter,
			final Context context) {
		this.updaterTask = new UpdaterTask(viewInfo, adapter);

		// AsyncTask.execute has to be called on the main thread, where onPreExecute then runs
		// immediately.
		this.updaterTask.execute(context);
	}

	/**
	 * Interrupts a running task and drops the reference; the task's isCancelled checks then skip
	 * painting and lookups.
	 */
	public synchronized void cancelUpdate() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "cancelUpdate() for " + contactName);
		}
		if (this.updaterTask != null) {
			this.updaterTask.cancel(true);
			this.updaterTask = null;
		}
	}

	/**
	 * Called from the task's background thread and synchronized on this entry. It returns false
	 * only for a number accepted by Call.isCogiNumber that cannot be resolved: either no Call
	 * matches the date, which also clears the name and number type, or the matched Call leaves an
	 * empty number. Any other number is left unchanged and returns true.
	 */
	public synchronized boolean correct(final Context context) {
		boolean isCorrect = true;

		if (Call.isCogiNumber(phoneNumber)) {
			// 2 is CallLog.Calls.OUTGOING_TYPE, so every such entry shows the made-call icon
			// whatever the log recorded.
			callType = 2;
			List<Call> possibleCalls = Call.getCallsByTimeframe(context, date);

			// if a call can be found corresponding to this call number,
			// correct the number.
			if (possibleCalls.size() > 0) {
				// Only the first Call returned for the timeframe is used.
				Call actualCall = possibleCalls.get(0);

				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Correcting call with toNumber: "
							+ phoneNumber);
				}

				// Prefers the to number and falls back to the from number; when both are empty,
				// the original number is kept and goes through the contact lookup below.
				if (!TextUtils.isEmpty(actualCall.getToNumber())) {
					phoneNumber = actualCall.getToNumber();
				} else if (!TextUtils.isEmpty(actualCall.getFromNumber())) {
					phoneNumber = actualCall.getFromNumber();
				} else {
					Log.w(LOG_TAG,
							"Both from- and to-numbers for call, "
									+ actualCall.getId() + ", are empty.");
				}

				if (!TextUtils.isEmpty(phoneNumber)) {
					List<Contact> contacts = Contact.findFromPhoneNumber(
							context, phoneNumber);
					// Without a matching contact, the name and number type keep their earlier
					// values.
					if (contacts.size() > 0) {
						final Contact contact = contacts.get(0);
						contactName = contact.getFullDisplayName(context);
						number_type = contact.getPhoneTypeLabel(context,
								phoneNumber);
					}
				} else {
					isCorrect = false;
					Log.w(LOG_TAG, "Phone number is empty.");
				}
			} else {
				isCorrect = false;
				contactName = "";
				number_type = "";
			}
		}

		isCorrected = true;

		return isCorrect;
	}

	/**
	 * Created for each bind of this entry to a row view; it reads and writes the enclosing
	 * RecentCall's fields from both the main and the background thread.
	 */
	public class UpdaterTask extends AsyncTask<Context, Void, Boolean> {

		private final RecentCallsAdapter.ViewInfo viewInfo;
		private final RecentCallsAdapter adapter;
		private Context context;

		public UpdaterTask(final RecentCallsAdapter.ViewInfo viewInfo, final RecentCallsAdapter adapter) {
			this.viewInfo = viewInfo;
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			// Paints the uncorrected data at once, so a recycled row does not keep showing the
			// previous entry while the lookups run.
			if (!this.isCancelled()) {
				updateView();
			} else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG,
						"onPreExecute(), cancelled for " + contactName);
			}
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			this.context = params[0];

			Boolean isCorrect;

			if (!this.isCancelled()) {
				// The entry's flags make later tasks skip lookups that an earlier task has already
				// finished.
				if (!isCorrected) {
					isCorrect = correct(context);
				} else {
					isCorrect = true;
				}

				if (!contactImageIsUpdated) {
					final List<Contact> contacts = Contact
							.findFromPhoneNumber(context, phoneNumber);
					if (contacts.size() > 0) {
						final Contact contact = contacts.get(0);
						contactImage = contact.getContactThumbnail(context);
					} else {
						if (Log.isLoggable(LOG_TAG,
								Log.DEBUG)) {
							Log.d(LOG_TAG,
									"doInBackground for "
											+ contactName
											+ ", either no contact or is cancelled.");
						}
					}
					contactImageIsUpdated = true;
				}
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG,
							"doInBackground for " + contactName
									+ ", isCancelled");
				}
				// A cancelled task reports success, so the removal branch in onPostExecute is not
				// taken.
				isCorrect = true;
			}

			return isCorrect;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!this.isCancelled()) {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG,
							"onPostExecute() for " + contactName);
				}
				if (result) {
					updateView();
				} else {
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG,
								"A recent call at "
										+ (new Date(date))
										+ " is a cogi number, and wasn't found to be associated with a Call, so it will be removed.");
					}
					// A failed correction removes the entry from the list instead of showing the
					// unresolved number.
					adapter.remove(RecentCall.this);
				}
			} else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG,
						"onPostExecute(), cancelled for " + contactName);
			}

		}

		/**
		 * Writes every field into the row's views, using the default picture when no thumbnail was
		 * loaded.
		 */
		private void updateView() {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "updateView");
			}
			viewInfo.from_name.setText(contactName);
			viewInfo.from_number.setText(PhoneNumberUtils
					.formatNumber(phoneNumber));

			switch (callType) {
			case CallLog.Calls.INCOMING_TYPE:
				viewInfo.called_type
						.setImageResource(R.drawable.icon_received_call);
				viewInfo.called_type.setVisibility(View.VISIBLE);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				viewInfo.called_type
						.setImageResource(R.drawable.icon_made_call);
				viewInfo.called_type.setVisibility(View.VISIBLE);
				break;
			case CallLog.Calls.MISSED_TYPE:
				viewInfo.called_type
						.setImageResource(R.drawable.icon_missed_call);
				viewInfo.called_type.setVisibility(View.VISIBLE);
				break;
			default:
				viewInfo.called_type.setVisibility(View.INVISIBLE);
				break;
			}

			viewInfo.number_type.setText(number_type);

			if (contactImage != null) {
				viewInfo.contact_thumbnail.setImageBitmap(contactImage);
			} else {
				viewInfo.contact_thumbnail
						.setImageResource(R.drawable.default_contact);
			}

			viewInfo.call_date.setText(DateUtils.getRelativeTimeSpanString(
					RecentCall.this.date));
		}

	}
}
