/*
 * Supplies a ViewPager with session pages: image notes, one grid of tagged contacts, calls, and an
 * endcap page with take-photo and add-existing-photo buttons. getRealCount decides which kinds of
 * page exist. With more than one real page, getCount reports FAKE_COUNT so the pager can scroll as
 * if it wrapped around, and getRealPosition reduces each pager position modulo the real count.
 * instantiateItem picks the page kind for that real index and starts AsyncTasks that load images
 * off the main thread. Callers fill the data with add and clear, then call notifyDataSetChanged;
 * getItemPosition returning POSITION_NONE makes every page rebuild.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.ArrayList;

public class PicsAndVideoPagerAdapter extends PagerAdapter {
    public static final String LOG_TAG = "PicsAndVideoPagerAdapt";

    /**
     * The column requested from the phone lookup is chosen once at class load: the thumbnail URI
     * on API 11 and later, the photo row id before that. The call page's loader reads column 0 to
     * match.
     */
    private static String[] CONTACT_EXTENSION;

	private final Context context;
	/**
	 * Number of positions reported to the pager when it should wrap; the suggested start is its
	 * midpoint.
	 */
	private final int FAKE_COUNT = 1000;
	private final ArrayList<Note> picsAndVideoList = new ArrayList<Note>();
	private final ArrayList<Call> callsList = new ArrayList<Call>();
	private final ArrayList<ContactTag> contactTags = new ArrayList<ContactTag>();
	private Button takePhotoButton;
	private Button addExistingPhotoButton;
	private View.OnClickListener takePhotoOnClickListener;
	private View.OnClickListener addExistingPhotoListener;
	/**
	 * Checked by instantiateItem and destroyItem; set through suspend(boolean).
	 */
	private boolean suspend = false;
	private OnNoteSelectListener selectListener = null;
	private boolean isPromoSession = false;
	
	static {
	    if (Build.VERSION.SDK_INT >= 11) {
	        CONTACT_EXTENSION = new String[] { ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
	    } else {
	        CONTACT_EXTENSION = new String[] { ContactsContract.Contacts.PHOTO_ID };
	    }
	}
	
	/**
	 * Called by GestureListener: onSelect on a single tap and onLongPress on a long press of an
	 * image page.
	 */
	public interface OnNoteSelectListener {
		public void onSelect(Note note);
		public void onLongPress(Note note);
	}
	
	public PicsAndVideoPagerAdapter(Context context) {
		this.context = context;
	}
	
	public void setOnNoteSelectListener(OnNoteSelectListener listener) {
		selectListener = listener;
	}
	
	public void setTakePhotoListener(View.OnClickListener takeNewPhotoOnClickListener) {
	    takePhotoOnClickListener = takeNewPhotoOnClickListener;
	}

	public void setAddExistingPhotoListener(View.OnClickListener addExistingPhotoOnClickListener) {
        addExistingPhotoListener = addExistingPhotoOnClickListener;
    }
	
	/**
	 * While suspended, no view is instantiated and no view is removed.
	 * 
	 * @param suspend
	 */
	public void suspend(boolean suspend) {
	    this.suspend = suspend;
	}
	
	public void setIsPromoSession(boolean isPromoSession) {
	    this.isPromoSession = isPromoSession;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		int count = 0;
		
		// With more than one real page, report a large count so the pager
		// can wrap around the real pages
		switch (getRealCount()) {
		case 0:
			count = 0;
			break;
		case 1:
			count = 1;
			break;
		// For example, 3 real pages make the pager see 1000 positions, each mapping to real page
		// position % 3.
		default:
			count = FAKE_COUNT;
			break;
		}
		
		return count;
	}

	/**
	 * The count starts at 1 for the endcap, or 0 in a promo session. Images add one page each,
	 * plus one grid page if there are any tags. With no images, tags add a single grid page. Calls
	 * are counted only when there are neither images nor tags. For example, 3 images and 2 tags
	 * outside promo give 5: indices 0 to 2 are images, 3 is the tag grid and 4 is the endcap.
	 */
	public int getRealCount() {
	    int count = 1;  // add one for the endcap with the photo buttons

	    if (isPromoSession) {
	        count = 0;
	    }
	    
	    if (picsAndVideoList.size() > 0) {
	        count += picsAndVideoList.size();
	        if (contactTags.size() > 0) {
	            count++;
	        }
	    } else if (contactTags.size() > 0) {
	        count++;
	    } else {
	        count += callsList.size();
	    }
	    
	    return count;
	}
	
	/**
	 * Starts near the middle of the fake range, on a position whose real page is 0, so the user
	 * can scroll far either way. For example, with 3 real pages: 500 % 3 = 2, and 500 + (3 - 2) =
	 * 501, which maps to real page 0.
	 */
	public int getSuggestedInitialItem() {
	    int initialItem = 0;

	    if (getRealCount() > 0) {
	        int initialPosition = FAKE_COUNT/2;
	        int realPosition = initialPosition%getRealCount();
	        initialItem = initialPosition + (getRealCount() - realPosition);

	        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
	            Log.v(LOG_TAG, "getSuggestedInitialItem: " + initialItem);
	        }
	    }
	    
	    return initialItem;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, 
	 * java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's view is itself the key object returned by instantiateItem, so matching is by
		// the view.
		return view.equals(object);
	}

	/**
	 * Creates the view for the given position in the view pager: the endcap, an image,
	 * the contact tags or a call.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    int realPosition = getRealPosition(position);
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
	        Log.d(LOG_TAG, "instantiateItem at position: " + position + ", realPosition: " + realPosition);
	    }
	    
	    View view = null;
	    // While suspended, no view is created and null is returned.
	    if (!suspend) {
	        // The endcap takes the last real index; a promo session counts no endcap, so that slot
	        // is never an endcap.
	        if (!isPromoSession && isLastPosition(position)) {
	            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
	                Log.v(LOG_TAG, "instantiate endcapView at position: " + position + ", realPosition: " + realPosition);
	            }

	            view = instantiateEndcapItem(container);

	        } else {
	            int picAndVideoListSize = picsAndVideoList.size();

	            if (picAndVideoListSize > 0) {
	                // With images present, the only non-endcap index past the images is the single
	                // tag-grid page.
	                if (realPosition >= picAndVideoListSize) {
	                    view = instantiateContactTagItem(container);
	                } else {
	                    view = instantiateImageOrVideoItem(container, realPosition);
	                }
	            } else if (contactTags.size() > 0) {
	                view = instantiateContactTagItem(container);
	            } else {
	                // Calls are counted only when there are no images or tags, so the real
	                // position indexes callsList directly; outside promo, the endcap follows the
	                // calls.
	                view = instantiateCallItem(container, realPosition);
	            }
	        }

	    }

	    return view;
	}

    private View instantiateEndcapItem(ViewGroup container) {
        // Inflated without a parent and then added to the container by hand, since the pager
        // expects instantiateItem to attach the page.
        View endcapView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
            	inflate(R.layout.add_photo_button, null);

            container.addView(endcapView);

            takePhotoButton = (Button) endcapView.findViewById(R.id.takePhoto);
            // The listeners are read now, so they must be set before this page is instantiated;
            // the button fields always point at the most recently built endcap.
            takePhotoButton.setOnClickListener(takePhotoOnClickListener);

            addExistingPhotoButton = (Button) endcapView.findViewById(R.id.addExistingPhoto);
            addExistingPhotoButton.setOnClickListener(addExistingPhotoListener);
            return endcapView;
    }
    
    private View instantiateImageOrVideoItem(ViewGroup container, int realPosition) {
        final Note note = picsAndVideoList.get(realPosition);

        // Only IMAGE notes get a page; any other type throws.
        switch (note.getType()) {
        case IMAGE:
            final ImageView imageView = new ImageView(context);
            new ImageBuilder(imageView, context).execute((ImageNote)note);
            container.removeView(imageView);
            container.addView(imageView);

            if (selectListener != null) {
                // The detector turns raw touches into tap and long-press callbacks. It is attached
                // only if a select listener existed when the page was built.
                final GestureDetector gestureDetector = new GestureDetector(context, 
                        new GestureListener(note));

                View.OnTouchListener touchListener = new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent e) {
                        return gestureDetector.onTouchEvent(e);
                    }
                };
                imageView.setOnTouchListener(touchListener);
            }

            return imageView;

        default:
            throw new RuntimeException(
                    "Only Image notes are currently supported.");
        }
    }

    private View instantiateCallItem(ViewGroup container, int realPosition) {
        final Call call = callsList.get(realPosition);

        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_phone, null);

        ImageView imageView = (ImageView)view.findViewById(R.id.contact_image);
        // Loads the contact photo for the call's number. Its parameters are the to-number, the
        // from-number and the image view, in that order.
        new AsyncTask<Object, Void, Bitmap>() {

            private ImageView contactImage;
            private String number;

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap photo = null;

                this.number = (String)params[0];
                // Falls back to the from-number when the to-number is empty.
                if (TextUtils.isEmpty(this.number)) {
                    this.number = (String)params[1];
                }

                this.contactImage = (ImageView)params[2];

                // The phone-lookup filter URI finds contacts whose number matches the encoded
                // number.
                Uri personUri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(this.number));
                Cursor cursor = context.getContentResolver().query(personUri, 
                        CONTACT_EXTENSION, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // On API 11 and later, column 0 is a thumbnail URI string; any failure to
                        // load it is logged and leaves the photo null.
                        if (Build.VERSION.SDK_INT >= 11) {
                            // This should be available because we are >= API 11
                            try {
                                photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), 
                                        Uri.parse(cursor.getString(0)));
                            } catch (Exception e) {
                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                    Log.i(LOG_TAG, "Couldn't find contact image, " +
                                            cursor.getString(0) + ", for toNumber: " +
                                            this.number, e);
                                }
                            }
                        } else {
                            // Before API 11, column 0 is a photo row id, and that Data row's PHOTO
                            // blob is decoded into a bitmap.
                            int thumbnailId = cursor.getInt(0);
                            Uri imageUri = ContentUris.withAppendedId(
                                    ContactsContract.Data.CONTENT_URI, thumbnailId);
                            Cursor thumbnailCursor = context.getContentResolver().
                                    query(imageUri, 
                                            new String[] { ContactsContract.Contacts.Photo.PHOTO }, 
                                            null, 
                                            null, 
                                            null);
                            try {
                                if (thumbnailCursor != null && thumbnailCursor.moveToFirst()) {
                                    final byte[] thumbnail = thumbnailCursor.getBlob(0);
                                    if (thumbnail != null) {
                                        photo = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                                    }
                                }
                            } finally {
                                if (thumbnailCursor != null) {
                                    thumbnailCursor.close();
                                }
                            }
                        }
                    }
                } finally {
                    // Both cursors are closed in finally blocks, so a thrown exception cannot
                    // leave them open.
                    if (cursor != null) { 
                        cursor.close();
                    }
                }

                return photo;
            }

            @Override
            protected void onPostExecute(Bitmap photo) {
                // Runs on the main thread; when there is no photo, the layout's own image stays.
                if (contactImage != null) {
                    if (photo != null) {
                        contactImage.setImageBitmap(photo);                        
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "No thumbnail for " + number);
                        }
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "No contactImage view for " + number);
                    }
                }
            }
        }.execute(call.getToNumber(), call.getFromNumber(), imageView);

        container.addView(view);

        return view;
    }

    private View instantiateContactTagItem(ViewGroup container) {
        GridView view = (GridView)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
            inflate(R.layout.contact_tag_list, null);

        // Each tag page gets a new ContactTagListAdapter over the current tags, which shows every
        // contact once.
        ContactTagListAdapter adapter = new ContactTagListAdapter(context, contactTags);
        view.setAdapter(adapter);

        container.addView(view);
        
        return view;
    }

    /**
     * Static, so the task holds no reference to the pager adapter; it needs only the view and a
     * Context.
     */
    private static class ImageBuilder extends AsyncTask<ImageNote, Void, Bitmap> {

		private ImageView imageView;
		private Context context;

		public ImageBuilder(ImageView imageView, Context context) {
			this.imageView = imageView;
			this.context = context;
		}

		@Override
		protected synchronized Bitmap doInBackground(ImageNote... notes) {
			return notes[0].getThumbnail(context);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// When cancelled or given no bitmap, the image view stays empty and a warning is
			// logged.
			if (!isCancelled() && bmp != null) {
				imageView.setImageBitmap(bmp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				if (Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "session thumbnail process was canceled or the bitmap was null");
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int,
	 *  java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
	        Log.d(LOG_TAG, "destroyItem(ViewGroup, " + position + ", Object), suspend: " + suspend);
	    }

	    // While suspended, pages stay attached to the container.
	    if (!suspend) {
	        container.removeView((View) object);
	    }
	}

	private boolean isLastPosition(int position) {
	    // For example, with 5 real pages, position 504 maps to 4, which is the last real index.
	    return getRealPosition(position) == getRealCount() - 1;
	}
	
	public int getRealPosition(int position) {
	    // Positions under 10 only record a stack trace in the verbose log; the result is
	    // unaffected.
	    if (position < 10) {
	        Exception e = new RuntimeException();
	        e.fillInStackTrace();
	        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
	            Log.v(LOG_TAG, "getRealPosition problem call", e);
	        }
	    }

	    int realPosition = 0;
	    // With no real pages, the modulo is skipped and every position maps to 0.
	    if (getRealCount() > 0) {
	        realPosition = position%getRealCount();        
	    }
	    
	    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
	        Log.v(LOG_TAG, "position: " + position + ", real position: " + realPosition);
	    }
	    return realPosition;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {
		// force refresh of view pager when notifyDataSetChanged is called
		return POSITION_NONE;
	}

	/**
	 * None of the add methods or clear notify the pager; the caller must call notifyDataSetChanged
	 * afterward.
	 */
	public void add(Note note) {
		picsAndVideoList.add(note);
	}

    public void add(Call call) {
        callsList.add(call);
    }

    public void add(ContactTag contactTag) {
    	// Tags with no contact are dropped here and never reach the tag grid.
    	if (contactTag.getContact() != null) {
    		contactTags.add(contactTag);
    	}
    }

    public void clear() {
        picsAndVideoList.clear();
        callsList.clear();
        contactTags.clear();
    }
    
	public void remove(Note note) {
		picsAndVideoList.remove(note);
		// Unlike add and clear, removal notifies at once, and every page is rebuilt.
		notifyDataSetChanged();
	}

    /**
     * Returning true from onDown makes the touch listener claim the gesture, so the view keeps
     * receiving the events the detector needs to report taps and long presses.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
    	private final Note note;
    	
    	public GestureListener(Note note) {
    		this.note = note;
    	}
    	
    	@Override
    	public boolean onDown(MotionEvent e) {
    		return true;
    	}

    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		return false;
    	}

    	@Override
    	public void onLongPress(MotionEvent e) {
    		// The select listener is read at event time, so replacing it later affects pages
    		// already built.
    		if (selectListener != null) {
    			selectListener.onLongPress(note);
    		}
    	}

    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
    			float distanceY) {
    		return false;
    	}

    	@Override
    	public void onShowPress(MotionEvent e) {
    	}

    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		// A single tap reports a selection of this page's note and consumes the event.
    		if (selectListener != null) {
    			selectListener.onSelect(note);	
    		}

    		return true;
    	}
    }
}
