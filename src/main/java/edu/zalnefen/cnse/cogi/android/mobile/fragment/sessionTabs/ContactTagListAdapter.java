/*
 * Shows each distinct contact from a list of contact tags as a row with a short name and a
 * thumbnail, and opens the platform contact viewer when a row is tapped. The constructor removes
 * repeated contacts, keeping the order in which they were first seen, and getView reads rows by
 * position from that list. Recycled rows keep their child views in a ViewInfo holder. Each binding
 * starts an ImageUpdater that loads the thumbnail off the main thread, and rebinding a row cancels
 * its earlier loader so a late photo cannot land on the wrong contact.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ContactTagListAdapter extends ArrayAdapter<Contact> {
    /**
     * Used only for membership checks, so a contact tagged more than once appears once; sameness
     * follows Contact's equals and hashCode.
     */
    private final Set<Contact> contacts = new LinkedHashSet<Contact>();
    /**
     * Holds the same contacts in first-seen order so getView can index them by position.
     */
    private final List<Contact> contactsList = new LinkedList<Contact>();
    private final Drawable defaultContactImage;

    public ContactTagListAdapter(Context context, List<ContactTag> contactTags) {
        super(context, R.layout.adapter_contact_tag_photo);

        for (ContactTag contactTag : contactTags) {
        	Contact contact = contactTag.getContact();
            // Tags without a contact are skipped; for example, tags for A, B, A and null give the
            // list [A, B] and a count of 2.
            if (contact != null && !contacts.contains(contact)) {
                contacts.add(contact);
                contactsList.add(contact);
            }
        }

        // Loaded once and shared by every row's loader as the fallback when a contact has no
        // thumbnail.
        defaultContactImage = context.getResources().getDrawable(R.drawable.image_contact_unknown);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewInfo viewInfo = null;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.adapter_contact_tag_photo, parent, false);
            viewInfo = new ViewInfo();
            viewInfo.contactImageView = (ImageView)v.findViewById(R.id.contact_image);
            viewInfo.contactNameView = (TextView)v.findViewById(R.id.contact_name);
            v.setTag(viewInfo);
        } else {
            // A recycled row may still have a loader running for its previous contact, so that
            // loader is cancelled before the row is rebound.
            viewInfo = (ViewInfo)v.getTag();
            if (viewInfo.updater != null) {
                viewInfo.updater.cancel(true);
                viewInfo.updater = null;
            }
        }

        final Contact contact = contactsList.get(position);

        viewInfo.contactNameView.setText(contact.getShortDisplayName(getContext()));

        // Set on every binding so the listener captures this position's contact, replacing the
        // listener left by the row's previous binding.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // The view URI is the contacts content URI with the contact id appended as the
                // last path segment.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getId()));
                viewIntent.setData(lookupUri);
                getContext().startActivity(viewIntent);
            }
        });

        // Kept in the holder so the next rebind of this row can cancel it.
        viewInfo.updater = new ImageUpdater(viewInfo.contactImageView, contact);
        viewInfo.updater.execute(getContext());

        return v;
    }

    @Override
    public int getCount() {
        // The count comes from the deduplicated list, because the super constructor is given no
        // items.
        return contactsList.size();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, where touching
     * the ImageView is allowed.
     */
    private class ImageUpdater extends AsyncTask<Context, Void, Bitmap> {
        private final ImageView imageView;
        private final Contact contact;

        public ImageUpdater(ImageView imageView, Contact contact) {
            this.imageView = imageView;
            this.contact = contact;
        }

        @Override
        protected Bitmap doInBackground(Context... params) {
            return contact.getContactThumbnail(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task belongs to a row that was rebound to another contact, so its result
            // is dropped.
            if (!isCancelled() && imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(defaultContactImage);
                }
            }
        }

    }

    private static class ViewInfo {
        public ImageView  contactImageView;
        public TextView   contactNameView;
        public ImageUpdater updater;
    }
}
