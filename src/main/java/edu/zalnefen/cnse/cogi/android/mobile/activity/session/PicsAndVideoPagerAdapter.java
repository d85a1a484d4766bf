package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Pages a fixed set of image notes, or calls, plus an optional contact tag card and an "Add Photo"
 * end cap, as one endless cycle. With more than one real page, every pager position is taken
 * modulo getRealCount().
 */
public class PicsAndVideoPagerAdapter extends PagerAdapter {

    public static final String LOG_TAG = "PicsAndVideoPagerAdapt";

    /**
     * An "infinite" sized viewpager is simulated by multiplying the number of notes by a
     * large count and selecting an "initial" view roughly in the middle of it.
     */
    private final int FAKE_COUNT = 1000;

    /**
     * The pager has to track all views we need to synchronize with the data, which can be
     * multiple Notes, Calls, and ContactTags.
     */
    private final ArrayList<Note> picsAndVideoList = new ArrayList<Note>();
    private final ArrayList<Call> callsList = new ArrayList<Call>();
    private final ArrayList<ContactTag> contactTags = new ArrayList<ContactTag>();

    /**
     *      the Context to generate Views and get resource references
     */
    private final Context context;

    /**
     *      the TakePhotoListener set by the parent Activity, to addPhotoButton click listener
     */
    private View.OnClickListener takePhotoOnClickListener;

    /**
     *      the AddExistingPhotoListener set by the parent Activity, to addPhotoButton click listener
     */
    private View.OnClickListener addExistingPhotoListener;

    /**
     *      boolean to suspend repopulating the pager adapter
     */
    private boolean suspend = false;

    /**
     *      observe the {@link edu.zalnefen.cnse.cogi.android.mobile.data.Note} files displayed on this pager
     */
    private Set<NoteChangeObserver> observers = new HashSet<NoteChangeObserver>();


    private static final String[] CONTACT_EXTENSION = {
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };


    /**
     * Callback interface for when a selection has been made
     */
    public interface OnNoteSelectListener {
        void onSelect(Note note);
        void onLongPress(Note note);
    }
    private OnNoteSelectListener selectListener = null;

    /**
     *      create the adapter
     * @param context
     */
    public PicsAndVideoPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     *      set a {@link edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoPagerAdapter.OnNoteSelectListener}
     * @param selectListener
     */
    public void setOnNoteSelectListener(OnNoteSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     *      set the activity add photo button capture listener
     * @param takePhotoOnClickListener
     */
    public void setTakePhotoListener(View.OnClickListener takePhotoOnClickListener) {
        this.takePhotoOnClickListener = takePhotoOnClickListener;
    }

    /**
     *      set the activity add existing photo button capture listener
     * @param addExistingPhotoListener
     */
    public void setAddExistingPhotoListener(View.OnClickListener addExistingPhotoListener) {
        this.addExistingPhotoListener = addExistingPhotoListener;
    }

    /**
     *      suspend/resume pager adapter population
     * @param suspend
     */
    public void suspend(boolean suspend) {
        this.suspend = suspend;
    }

    /**
     *      notify the {@link edu.zalnefen.cnse.cogi.android.mobile.data.Note} file observers to resume
     */
    public void onResume() {
        for (NoteChangeObserver observer : observers) {
            observer.register();
        }
    }

    /**
     *      notify the {@link edu.zalnefen.cnse.cogi.android.mobile.data.Note} file observers to pause
     */
    public void onPause() {
        for (NoteChangeObserver observer : observers) {
            observer.unregister();
        }
    }

    /**
     * The end cap, i.e., the last position, contains an "Add Photo" button, except in a
     * promo session, which has no end cap.
     */
    private boolean isPromoSession = false;
    public void setIsPromoSession(boolean isPromoSession) {
        this.isPromoSession = isPromoSession;
    }

    /**
     * Return a simulated large number, a multiplier of the real number, to support an "infinite"
     * cyclical pager.
     *
     * @return  FAKE_COUNT if there is more than 1 item
     *           1 if there is 1 item
     *           0 if there are no items
     */
    @Override
    public int getCount() {
        // A single real page gets exactly one position, so there is nothing to cycle through. Zero
        // real pages gives an empty pager.
        switch (getRealCount()) {
            case 0: return 0;
            case 1: return 1;
            default: return FAKE_COUNT;
        }
    }

    /**
     * Based on the real number of items to display, return the total real number, adjusted for
     * 1) promo
     * 2) call list, used when there are no notes and no contact tags
     * 3) contact tags card added at the end
     * @return
     */
    public int getRealCount() {
        // Order of real positions: notes first, then the contact tag card, and the end cap last.
        // Calls are used only when there are no notes and no contact tags. For example, with no
        // promo, 2 notes and some tags the count is 1 + 2 + 1 = 4: notes at 0 and 1, the card at 2
        // and the end cap at 3.
        int count = isPromoSession ? 0 : 1;

        if (picsAndVideoList.size() > 0) {
            count += picsAndVideoList.size();
            if (contactTags.size() > 0) {
                count++; // add the card
            }
        } else if (contactTags.size() > 0) {
            count++; // add the card
        } else {
            count += callsList.size();
        }

        return count;
    }

    /**
     * Return a larger number of pages than would really exist to pretend we have an "infinite"
     * pager; the large number will be modded into real Note's size, and in doing do when we
     * move, say, from ViewPager element 0, position, to 1, position, we'll simulate cycling through
     * a real number of notes and unavoidable wrap around.
     *
     * This has to be in the middle of getCount since ViewPager works like an ArrayAdapter except it
     * can't deal with paging "up" to the left when the starting position is 0.
     *
     * @return  zero for 0 notes, otherwise a modded value of the "middle" value returned
     *          by getCount().
     */
    public int getSuggestedInitialItem() {
        int suggested = 0;
        if (getRealCount() > 0) {
            // This starts near FAKE_COUNT / 2 on a position that maps to real index 0. For
            // example, with 3 real pages, rem = 500 % 3 = 2, so suggested = 3 - 2 + 500 = 501, and
            // 501 % 3 = 0.
            int rem = (FAKE_COUNT / 2) % getRealCount();
            suggested = getRealCount() - rem + (FAKE_COUNT / 2);
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "getSuggestedInitialItem: " + suggested);
        }
        return suggested;
    }

    /**
     * Call the user-defined onSelect() handler when a {@link android.view.GestureDetector} event
     * has been processed.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        private final Note note;

        GestureListener(Note note) {
            this.note = note;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep receiving the rest of the gesture.
            // Without it, neither tap nor long press would be reported.
            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (selectListener != null) {
                selectListener.onSelect(note);
            }
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            if (selectListener != null) {
                selectListener.onLongPress(note);
            }
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
        @Override
        public void onShowPress(MotionEvent e) {
        }
    }

    /**
     * Check whether the input View is associated with an element in the ViewPager
     * @param view - the View to be tested
     * @param object - the object returned by instantiateItem
     * @return
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view.equals(object);
    }

    /**
     * Instantiate a view for presentation in the ViewPager.
     *
     * The position is the real index + some multiple, modded.
     *
     * Find the android.view.View or video containing the note data at the index and return
     * a View that can be used in the ViewPager.
     *
     * @param container - where the Views are parented
     * @param position - the position to insert the View in the ViewPager.
     * @return
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = getRealPosition(position);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "instantiateItem at position: " + position + ", realPosition: " + realPosition);
        View view = null;

        // While suspended, no view is created and null is returned for the position.
        if (!suspend) {
            // The end cap check must come first, because the last real position would otherwise
            // fall into the note or call branches.
            if (!isPromoSession && isLastPosition(position)) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    Log.v(LOG_TAG, "instantiate endcapView at position: " + position + ", realPosition: " + realPosition);
                view = instantiateEndcapItem(container);
            } else {
                int pictureOrVideoCount = picsAndVideoList.size();
                if (pictureOrVideoCount > 0) {
                    // Any real position past the notes, other than the end cap, is the single
                    // contact tag card.
                    view = (realPosition >= pictureOrVideoCount)
                            ? instantiateContactTagItem(container)
                            : instantiateImageOrVideoItem(container, realPosition);
                } else {
                    view = (contactTags.size() > 0) ? instantiateContactTagItem(container) : instantiateCallItem(container, realPosition);
                }
            }
        }
        return view;
    }

    /**
     * Create the end cap view shown at the very last position of the pager, holding the
     * take photo and add existing photo buttons.
     *
     * @param view
     * @return
     */
    private View instantiateEndcapItem(ViewGroup view) {
        View layout;
        LayoutInflater inflater;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.add_photo_button, view, false);

        view.addView(layout);

        Button takePhotoButton;
        takePhotoButton = (Button) layout.findViewById(R.id.takePhoto);
        takePhotoButton.setOnClickListener(takePhotoOnClickListener);

        Button addExistingPhotoButton;
        addExistingPhotoButton = (Button) layout.findViewById(R.id.addExistingPhoto);
        addExistingPhotoButton.setOnClickListener(addExistingPhotoListener);

        return layout;
    }

    /**
     * Create an ImageView to display the image note at the position.
     *
     * @param view
     * @param position
     * @return
     */
    private View instantiateImageOrVideoItem(ViewGroup view, int position) {
        Note note;
        note = picsAndVideoList.get(position);

        // Only IMAGE notes produce a page. Any other type falls through to the exception below.
        switch (note.getType()) {
            case IMAGE: {
                ImageView image = new ImageView(context);
                view.removeView(image); // in case called again for update
                view.addView(image);

                ImageBuilder builder = new ImageBuilder(image, context);
                builder.execute((ImageNote)note);
                NoteChangeObserver newObserver = null;

                // An observer for the same note id whose view has left the container is stale. It is
                // unregistered, which also cancels its image load, before the new view's observer is added.
                Set<NoteChangeObserver> removeObservers = new HashSet<NoteChangeObserver>();
                for (NoteChangeObserver observer : observers) {
                    if (observer.isForNote((ImageNote) note) && observer.view.getParent() != view) {
                        removeObservers.add(observer);
                        break;
                    }
                }
                for (NoteChangeObserver remove : removeObservers) {
                    remove.unregister();
                    observers.remove(remove);
                }

                newObserver = new NoteChangeObserver((ImageNote)note, image, builder);
                observers.add(newObserver);
                // register() cancels the builder it was given and starts a fresh load into the
                // same view.
                newObserver.register();

                if (selectListener != null) {
                    final GestureDetector hearMe = new GestureDetector(context, new GestureListener(note));
                    image.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The result of onTouchEvent, true on down, is what keeps this view
                            // receiving the move and up events.
                            return hearMe.onTouchEvent(event);
                        }
                    });
                }

                return image;
            }
        }
        throw new RuntimeException("Only Image notes are currently supported.");
    }

    /**
     * Create a view to display the contact of the call, loading the contact's photo in the background
     * @param view
     * @param i
     * @return
     */
    private View instantiateCallItem(ViewGroup view, int i) {
        final Call call = callsList.get(i);

        View layout;
        LayoutInflater inflater;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.contact_phone, view, false);

        ImageView contactImage = (ImageView) layout.findViewById(R.id.contact_image);

        // Parameters are passed in order: toNumber, fromNumber, then the target ImageView.
        // fromNumber is used only when toNumber is empty.
        new AsyncTask<Object, Void, Bitmap>() {
            private String number;
            private ImageView contactImage;

            protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = null;
                number = (String) params[0];
                if (TextUtils.isEmpty(number)) {
                    number = (String) params[1];
                }
                contactImage = (ImageView) params[2];
                // Looks up the contact for the phone number. Only PHOTO_THUMBNAIL_URI is
                // projected, so column 0 is that URI.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                Cursor c =
                        context.getContentResolver().query(
                                lookupUri,
                                CONTACT_EXTENSION, null, null, null);

                try {
                    if (c != null) {
                        if (c.moveToFirst()) {
                            try {
                                // Any failure here, including a contact with no photo, is only
                                // logged at INFO. The layout's own image stays in place.
                                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(c.getString(0)));
                            } catch(Exception e) {
                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                    Log.i(LOG_TAG, "Couldn't find contact image, " + c.getString(0) + ", for toNumber: " + number, e);

                                }
                            }
                        }
                    }
                } finally {
                    // The cursor is closed whether or not the bitmap loaded.
                    if (c != null) {
                        c.close();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (contactImage != null) {
                    if (result != null) {
                        contactImage.setImageBitmap(result);
                    } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "No thumbnail for " + number);
                    }
                } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "No contactImage view for " + number);
                }
            }
        }.execute(call.getToNumber(), call.getFromNumber(), contactImage);

        view.addView(layout);
        return layout;
    }

    /**
     * Create an LayoutView to display the contact as a tag
     * @param view
     * @return
     */
    private View instantiateContactTagItem(ViewGroup view) {
        View gridView;
        LayoutInflater inflater;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gridView = inflater.inflate(R.layout.contact_tag_list, view, false);

        GridView grid = (GridView) gridView;
        // All contact tags share one grid, so every card position shows the same list.
        grid.setAdapter(new ContactTagListAdapter(context, contactTags));

        view.addView(gridView);
        return gridView;
    }

    /**
     * Remove a view at the position from the ViewGroup container.
     *
     * @param container
     * @param position ignored
     * @param object
     */
    @SuppressWarnings("deprecation")
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "destroyItem(ViewGroup, " + position + ", Object), suspend: " + suspend);
        // While suspended, views stay in the container and their observers stay registered.
        if (!suspend) {
            Set<NoteChangeObserver> removeObservers = new HashSet<NoteChangeObserver>();
            for (NoteChangeObserver observer : observers) {
                // Identity match on the page view. At most one observer is expected per view.
                if (observer.isForView((View) object)) {
                    removeObservers.add(observer);
                    break;
                }
            }
            for (NoteChangeObserver remove : removeObservers) {
                remove.unregister();
                observers.remove(remove);
            }

            container.removeView((View) object);
        }
    }

    // private class for building the image/video in an AsyncTask
    private static class ImageBuilder extends AsyncTask<ImageNote, Void, Bitmap> {

        // the image/video view
        private ImageView imageView;
        // the application context to set image/video
        private Context context;

        private boolean isDownloading = false;

        /**
         *      construct the image builder
         * @param imageView
         * @param context
         */
        ImageBuilder(ImageView imageView, Context context) {
            this.imageView = imageView;
            this.context = context;
        }

        /**
         *      create the bitmap off a worker thread
         * @param params just expect 1 note to load
         * @return the null or loaded bitmap
         */
        @Override
        protected synchronized Bitmap doInBackground(ImageNote... params) {
            ImageNote note = params[0];
            note.refresh(context);

            Bitmap bitmap = note.getThumbnail(context);
            // isDownloading is only set when there is no thumbnail yet. It picks between the
            // download animation and leaving the view blank.
            if (bitmap == null) { // still downloading ?
                isDownloading = note.isDownloading(context);
            }
            return bitmap;
        }

        /**
         *      set the bitmap, or show the download animation while the note is downloading
         * @param bitmap
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled builder must not overwrite the image set by the newer builder that
            // replaced it.
            if (!isCancelled()) {
                if (bitmap != null) {
                    // update the image
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (isDownloading) {
                    // show download progress frames
                    imageView.setImageResource(R.drawable.recording_downloading);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    // This cast requires recording_downloading to be an animation drawable.
                    AnimationDrawable frame = (AnimationDrawable)imageView.getDrawable();
                    frame.start();

                } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "No image");
                }
            }
        }
    }

    // private class to observe image notes
    private class NoteChangeObserver extends Note.Observer {

        private boolean isRegistered = false;
        private final ImageNote note;
        private final ImageView view;
        private ImageBuilder imageBuilder = null;

        /**
         *      construct the note change observer
         * @param note
         * @param view
         * @param builder
         */
        NoteChangeObserver(ImageNote note, ImageView view, ImageBuilder builder) {
            this.note = note;
            this.view = view;
            this.imageBuilder = builder;
        }

        /**
         *      register the note for observation
         */
        public void register() {
            // Repeated register() calls are ignored. Each real registration reloads the image, so
            // changes made while unregistered are picked up.
            if (!isRegistered) {
                note.registerObserver(context, this);
                if (imageBuilder != null) {
                    imageBuilder.cancel(true);
                }
                imageBuilder = new ImageBuilder(view, context);
                imageBuilder.execute(note);
                isRegistered = true;
            }
        }

        synchronized void unregister() {
            if (isRegistered) {
                note.unregisterObserver(context, this);
                // The builder is cancelled and cleared so its late result is dropped and the view
                // is not held by it.
                if (imageBuilder != null) {
                    imageBuilder.cancel(true);
                    imageBuilder = null;
                }
                isRegistered = false;
            }
        }

        boolean isForNote(ImageNote note) {
            // Compares ids, so a different Note instance for the same stored note still matches.
            return note.getId() == this.note.getId();
        }

        boolean isForView(View view) {
            return view == this.view;
        }

        /**
         *      update the note image/video
         * @param selfChange
         * @param note
         */
        @Override
        public void onChange(boolean selfChange, Note note) {
            // The in-flight load is cancelled first so its older result cannot land after the new
            // one.
            if (imageBuilder != null) {
                imageBuilder.cancel(true);
            }
            imageBuilder = new ImageBuilder(view, context);
            imageBuilder.execute((ImageNote) note);
        }
    }

    /**
     * Test whether the position is the last position.
     * @param position
     * @return
     */
    private boolean isLastPosition(int position) {
        // The caller checks isPromoSession separately, because a promo session has no end cap at
        // this index.
        return getRealPosition(position) == (getRealCount()-1);
    }

    /**
     * @param position index into the FAKE_COUNT pager
     * @return  the position into the pager of real Notes being paged, modded out from the
     * fake position.
     */
    private int getRealPosition(int position) {
        int realPosition = 0;
        if (getRealCount() > 0) {
            // Example: with 4 real pages, position 502 maps to 502 % 4 = 2. With no real pages,
            // the result is always 0.
            realPosition = position % getRealCount();
        }
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "position: " + position + ", real position: " + realPosition);
        return realPosition;
    }

    /**
     * Add a {@link edu.zalnefen.cnse.cogi.android.mobile.data.Note} to the pager
     *
     * @param note
     */
    public void add(Note note) {
        // add() and clear() do not notify the pager. The caller must call notifyDataSetChanged()
        // afterwards.
        picsAndVideoList.add(note);
    }

    /**
     * Add a {@link edu.zalnefen.cnse.cogi.android.mobile.data.Call} to the call list
     *
     * @param call
     */
    public void add(Call call) {
        callsList.add(call);
    }

    /**
     * Add a {@link edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag} to the contact list,
     * only if it has a contact attached
     *
     * @param contactTag
     */
    public void add(ContactTag contactTag) {
        // Tags without a contact are dropped, so they neither show in the grid nor add the card.
        if (contactTag.getContact() != null) {
            contactTags.add(contactTag);
        }
    }

    /**
     * Clear all data from picsAndVideoList, callsList, and contactTags.
     */
    public void clear() {
        picsAndVideoList.clear();
        callsList.clear();
        contactTags.clear();
    }

    /**
     * A note was deleted.  Remove it from the list of notes.  Then notify the adapter that data
     * has changed.
     *
     * @param note
     */
    public void remove(Note note) {
        picsAndVideoList.remove(note);
        notifyDataSetChanged();
    }

    /**
     * Required to provide useful behavior in the dataset (data) changing
     * @param object
     * @return POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so notifyDataSetChanged() destroys and rebuilds all
        // pages. Cached positions would not match after the real count changes.
        return POSITION_NONE;
    }
}
