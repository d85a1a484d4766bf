package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

/**
 * Transforms a list of contact tags into a distinct list of contacts
 * for rendering.
 */
public class ContactTagListAdapter extends ArrayAdapter<Contact> {

    /**
     * Both collections hold the same contacts in tag order. The set answers duplicate checks, and
     * the list gives positional access for getView.
     */
    private final Set<Contact> contacts = new LinkedHashSet<Contact>();
    private final List<Contact> contactsList = new LinkedList<Contact>();
    private final Drawable defaultContactImage;


    public ContactTagListAdapter(final Context context,
                                 final List<ContactTag> tagsList) {
        // No list is passed to super, so getCount is overridden to report contactsList instead.
        super(context, R.layout.adapter_contact_tag_photo);

        // unravel tags to distinct set of contacts, keeping the order
        // in which they appear in the tag list
        for (ContactTag tag: tagsList) {
            Contact contact = tag.getContact();
            // Tags without a contact are skipped. A contact tagged several times shows once, at
            // its first position; duplicates are judged by Contact's equals and hashCode.
            if (contact != null && !contacts.contains(contact)) {
                contacts.add(contact);
                contactsList.add(contact);
            }
        }

        final Resources res = context.getResources();
        defaultContactImage = res.getDrawable(R.drawable.image_contact_unknown);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // View holder pattern. A new view stores its ViewInfo as the tag, and a recycled one reads
        // it back.
        View view = convertView;
        ViewInfo vi;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_contact_tag_photo,
                                    parent, false);
            vi = new ViewInfo();
            vi.contactImageView = (ImageView)view.findViewById(R.id.contact_image);
            vi.contactNameView = (TextView)view.findViewById(R.id.contact_name);
            view.setTag(vi);
        } else {
            vi = (ViewInfo)view.getTag();
            // if going to be reused, immediately stop the updater
            if (vi.updater != null) {
                // Cancelling keeps a late result for the previous contact out of the reused image
                // view, because onPostExecute checks isCancelled.
                vi.updater.cancel(true);
                vi.updater = null;
            }
        }

        // set the attributes for the tagged item
        final Contact contact = contactsList.get(position);
        final String name = contact.getShortDisplayName(getContext());
        vi.contactNameView.setText(name);
        // The listener is replaced on every bind so a recycled row opens its current contact.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // For example, contact id 42 gives the contacts content URI with "/42" appended.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                               String.valueOf(contact.getId()));
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        });

        // fetch the image in background, via view holder and fetcher so
        // that it can be canceled if the view is reused before it returns.
        vi.updater = new ImageUpdater(vi.contactImageView, contact);
        vi.updater.execute(getContext());
        return view;
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    private static class ViewInfo {
        public ImageView contactImageView;
        public TextView contactNameView;
        public ImageUpdater updater;
    }
    /**
     * Loads a contact's thumbnail in the background and sets it on the
     * given image view.
     */
    private class ImageUpdater extends AsyncTask<Context, Void, Bitmap> {

        private final ImageView imageView;
        private final Contact contact;

        public ImageUpdater(ImageView imageView, Contact contact) {
            this.imageView = imageView;
            this.contact = contact;
        }

        @Override
        protected Bitmap doInBackground(Context... contexts) {
            // Runs off the main thread using the first context passed to execute.
            return contact.getContactThumbnail(contexts[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // only set the result if not canceled and there is an image view
            if (!isCancelled() && imageView != null) {
                // A null thumbnail falls back to the shared default contact image.
                if (result != null) {
                    imageView.setImageBitmap(result);
                } else {
                    // return generic image if can't get contact's image
                    imageView.setImageDrawable(defaultContactImage);
                }
            }
        }
    }

}
