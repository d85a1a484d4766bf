/*
 * Contact-backed tag picker built on TagSelectionFragment. It wraps Contact objects in
 * ContactTagListItem rows, lists the user's recent contacts, searches the user's contacts by text,
 * and draws each row with selected or unselected styling. Its new-item action opens the platform
 * contact editor through the host activity's ActivityStarter. Contacts created there are kept in
 * newContacts and shown first and preselected by getRecent until reset clears them. onAttach
 * requires the host to implement ActivityStarter.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.tags;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.ActivityStarter;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;

import java.util.LinkedList;
import java.util.List;

public class ContactTagFragment extends TagSelectionFragment<Contact, ContactTagFragment.ContactTagListItem> {

    public static final String LOG_TAG = "ContactTagFrag";

    /**
     * Request code sent with the contact-insert intent; the result goes to the handler passed in
     * the same startActivityForResult call.
     */
    private static final int REQUEST_CODE_NEW_CONTACT = 1293;

    /**
     * Set in onAttach from the host activity; onClickNewItem depends on it being present.
     */
    private ActivityStarter starter;
    /**
     * Contacts created through onClickNewItem; getRecent lists them first as selected, and reset
     * empties the list.
     */
    private List<Contact> newContacts= new LinkedList<Contact>();

    @Override
    protected Integer getNewItemIconResourceId() {
        return R.drawable.ic_new_contact_light;
    }

    @Override
    protected Contact getTaggable(ContactTagListItem item) {
        return item.tagContact;
    }

    /**
     * Reuses convertView when given, keeping the two TextViews in a ViewInfo stored as the view
     * tag so later calls skip findViewById. A null selection or contact leaves the row unchanged,
     * either freshly inflated or as last drawn.
     */
    @Override
    protected View getView(int position, ContactTagListItem selection, final View convertView, final ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        final Context context = getActivity();
        ViewInfo viewInfo;
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) li.inflate(R.layout.tag_contact_item, parent, false);
            viewInfo = new ViewInfo();
            viewInfo.tagTextView = (TextView) view.findViewById(R.id.tag_text);
            viewInfo.tagSymbol = (TextView) view.findViewById(R.id.tag_symbol);
            view.setTag(viewInfo);
        } else {
            viewInfo = (ViewInfo) view.getTag();
        }
        if (selection != null && selection.tagContact != null) {

            Resources resources = context.getResources();
            // All whitespace is removed from the display name, so "First Last" is shown as
            // "FirstLast".
            viewInfo.tagTextView.setText(selection.tagContact.getFullDisplayName(context).replaceAll("\\s", ""));
            Drawable drawable;
            if (selection.isSelected) {
                drawable = resources.getDrawable(R.drawable.background_tag_item_selected);
                // setBackground exists only from API 16; older devices use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(drawable);
                } else {
                    view.setBackground(drawable);
                }
                // Passes the selected flag down to the child views so selector-based resources in
                // the row can follow it.
                view.dispatchSetSelected(true);

                // Selected rows use the dark text colour for both name and symbol; unselected rows
                // below use the muted colour.
                viewInfo.tagTextView.setTextColor(resources.getColor(R.color.text_dark));
                viewInfo.tagSymbol.setTextColor(resources.getColor(R.color.text_dark));
            } else {
                drawable = resources.getDrawable(R.drawable.background_tag_item);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(drawable);
                } else {
                    view.setBackground(drawable);
                }
                view.dispatchSetSelected(false);

                viewInfo.tagTextView.setTextColor(resources.getColor(R.color.text_muted));
                viewInfo.tagSymbol.setTextColor(resources.getColor(R.color.text_muted));
            }
        }

        return view;
    }

    @Override
    protected List<ContactTagListItem> getRecent(User user, Context context) {
        final List<ContactTagListItem> ret = new LinkedList<ContactTagListItem>();
        // Returns an empty list when there is no user, or when runtime permission is required and
        // READ_CONTACTS has not been granted.
        if (user == null ||
                (PermissionsHelper.shouldAskForPermission() && !PermissionsHelper.hasPermission(Manifest.permission.READ_CONTACTS, context))) {
            Log.w(LOG_TAG, "ContactTagFragment.getRecent called, but there is no user specified.");
        } else {
            List<Contact> contacts = user.getRecentTagContacts(context);
            // Newly created contacts go first and are marked selected; the user's recent contacts
            // follow with their default selection.
            for (Contact newContact : newContacts) {
                ContactTagListItem contact = getItem(newContact);
                contact.isSelected = true;
                ret.add(contact);
            }
            for (Contact contact : contacts) {
                ret.add(getItem(contact));
            }
        }
        return ret;
    }

    @Override
    protected void search(CharSequence searchText, User user, boolean foundOccurrences, Context context,
                          List<ContactTagListItem> heads, List<ContactTagListItem> bodies) {
        // Both output lists are cleared first, so a null or empty search text leaves them empty.
        // Matches go into heads only.
        heads.clear();
        bodies.clear();

        if (searchText != null && searchText.length() > 0) {
            if (user != null) {
                List<Contact> contacts = user.findContacts(context, searchText.toString());
                for (Contact contact : contacts) {
                    heads.add(getItem(contact));
                }
            } else {
                Log.w(LOG_TAG, "search() called to find contact tags, but there is no user.");
            }
        }
    }

    @Override
    protected CharSequence updateHint(CharSequence searchText, ContactTagListItem tagListItem) {
        // Unlike the row text in getView, the hint keeps the display name's spaces.
        return tagListItem.tagContact.getFullDisplayName(getActivity());
    }

    @Override
    protected void onClickNewItem() {
        // Opens the contacts app's editor for a new contact, prefilling the name with the current
        // search text when there is any.
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);

        final CharSequence searchText = getSearchText();
        if (searchText != null && searchText.length() > 0) {
            i.putExtra(ContactsContract.Intents.Insert.NAME, searchText.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Asks the contacts editor to finish after saving so control returns here; the extra
            // is only added from API 13.
            i.putExtra("finishActivityOnSaveCompleted", true);
        }

        finishTextInput();

        starter.startActivityForResult(i, REQUEST_CODE_NEW_CONTACT, new ActivityStarter.ActivityStarterHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A null data intent adds nothing and skips the refresh.
                if (data != null) {
                    final ContentResolver cr = getActivity().getContentResolver();
                    Uri result = data.getData();
                    // Reads the _ID of every row behind the returned URI and loads each as a
                    // Contact; ids for which Contact.get returns null are skipped.
                    Cursor cursor = cr.query(result, null, null, null, null);
                    if (cursor != null) {
                        try {
                            int coli = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                            while (cursor.moveToNext()) {
                                long id = cursor.getLong(coli);
                                Contact c = Contact.get(getActivity(), id);
                                if (c != null) {
                                    newContacts.add(c);
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even if reading a row
                            // throws.
                            cursor.close();
                        }
                    }
                    // Runs whenever data was returned, even if the query gave no cursor.
                    refresh();
                }
            }
        });
    }

    @Override
    protected ContactTagListItem getItem(Contact contact) {
        return new ContactTagListItem(contact);
    }

    @Override
    public void reset() {
        // Drops the contacts created here before the base class resets, so the next getRecent no
        // longer preselects them.
        newContacts.clear();
        super.reset();
    }

    @Override
    public void onResume() {
        // Lifecycle calls are logged only when debug logging is enabled for LOG_TAG.
        super.onResume();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause()");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clearer message if the host cannot start activities for
        // results.
        try {
            starter = (ActivityStarter)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActivityStarter.");
        }
    }

    @Override
    protected int getItemLayoutResourceId() {
        return R.layout.tag_contact_item;
    }

    @Override
    protected CharSequence getTagSymbol() {
        return "@";
    }

    /**
     * List row wrapping one Contact; its selection flag and other shared fields come from
     * TagListItem.
     */
    public static class ContactTagListItem extends TagListItem {

        private final Contact tagContact;

        public ContactTagListItem(Contact tagContact) {
            this.tagContact = tagContact;
        }

        /**
         * Two items match only when both are ContactTagListItem with equal contact ids. Any other
         * item type throws ClassCastException on the cast, which is caught and reported as not the
         * same.
         */
        @Override
        public boolean isSameContent(TagListItem item) {
            boolean isSame = false;
            try {
                ContactTagListItem otherContactListItem = (ContactTagListItem)item;
                isSame = tagContact.getId() == otherContactListItem.tagContact.getId();
            } catch (ClassCastException e){
                // not a contact item, so not the same content
            }
            return isSame;
        }

        @Override
        public ContactTagListItem clone() {
            ContactTagListItem clone = new ContactTagListItem(tagContact);
            clone.copy(this);
            return clone;
        }
    }

}
