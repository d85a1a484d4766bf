/*
 * Lets the user attach one image to a session, either from the camera or from a gallery pick, and
 * copies it onto the session's persistent image note. onCreate restores or creates a scratch
 * ImageNote and reads the session id. onStart binds the service proxy and starts a capture when
 * the note has no image and none is in flight. onActivityResult sends the result to
 * updateImageAsCaptured, which waits for the service connection. If the result arrives first,
 * shouldPerformUpdateImageAsCaptured defers the work to onCogiServiceConnected. A cancelled or
 * failed result deletes the scratch note and closes the activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.io.IOException;

public class ImageNoteActivity extends CogiActivity implements CogiServiceProxy.Listener {

	public static final String LOG_TAG = "ImageNoteActivity";
	public static final String EXTRA_SESSION_ID = "com.cogi.extra.sessionId";
	public static final String EXTRA_SHOULD_GET_FROM_GALLERY = "com.cogi.activity.imagenote.extra.should_get_from_gallery";

	/**
	 * The key is shared by onSaveInstanceState and onCreate and holds the ImageNote parcel, so
	 * both must use the same string.
	 */
	private static final String KEY_INSTANCE_STATE_NOTE = "audioNote";
	private static final String KEY_INSTANCE_STATE_IS_CAPTURING = "isCapturing";

	/**
	 * These two codes tell onActivityResult whether the result came from the camera or the gallery
	 * picker; any other code with RESULT_OK is ignored.
	 */
	private static final int REQUEST_CODE_CAMERA = 190;
	private static final int REQUEST_CODE_GALLERY = 191;

	private ImageNote note;
	private boolean fromGallery;
	private int sessionId;
	private TextView titleView;
	private TextView contentView;
	private final CogiServiceProxy cogiService = new CogiServiceProxy();

	/**
	 * True from captureImage until the persistent note is updated, and kept in instance state, so
	 * a recreated activity does not start a second capture in onStart while the first result is
	 * still pending.
	 */
	private boolean isCapturing = false;
	/**
	 * Set when a capture result arrives before the service proxy is connected;
	 * onCogiServiceConnected checks it and runs the deferred update.
	 */
	private boolean shouldPerformUpdateImageAsCaptured = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate");
		}

		setContentView(R.layout.activity_image_note);
		cogiService.setListener(this);

		titleView = (TextView) findViewById(R.id.title);
		contentView = (TextView) findViewById(R.id.content);

		((ImageButton) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureImage();
			}
		});

		// A restored note and capture flag take priority, so a recreation after the camera returns
		// keeps the same note.
		if(savedInstanceState != null) {
			note = savedInstanceState.getParcelable(KEY_INSTANCE_STATE_NOTE);
			isCapturing = savedInstanceState.getBoolean(KEY_INSTANCE_STATE_IS_CAPTURING);
		}

		if(note == null) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "note is null onCreate");
			}
			note = new ImageNote();
		}

		if(getIntent() != null) {

			sessionId = getIntent().getIntExtra(EXTRA_SESSION_ID, -1);
		}

		// sessionId keeps its field default of 0 only when getIntent() returned null; a missing
		// extra gives -1 instead.
		if(sessionId == 0) {
			Log.w(LOG_TAG, ImageNoteActivity.class.getSimpleName() + " started without EXTRA_SESSION_ID");
			finish();
		}

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(R.string.title_activity_snapshot);
			actionBar.setIcon(R.drawable.ic_action_accept);
			actionBar.setHomeButtonEnabled(true);
		}

		// Each focus change, gained or lost, copies the field text into the note, so it holds the
		// latest text when it is later saved.
		titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(note != null) {
					note.setTitle(titleView.getText().toString());
				}
			}
		});
		contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(note != null) {
					note.setContent(contentView.getText().toString());
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onStart");
		}

		final Intent intent = getIntent();
		// Read on every start, and captureImage uses it to choose between the gallery picker and
		// the camera.
		fromGallery = intent != null && intent.getBooleanExtra(ImageNoteActivity.EXTRA_SHOULD_GET_FROM_GALLERY, false);

		cogiService.bind(this);

		if(note != null) {
			if(!note.hasImage() && !isCapturing) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "onStart, note does note have image, and is not capturing.");
				}
				// Setting the override before leaving makes bufferingRequiredOnPause return true
				// while the camera or picker covers this activity.
				CogiApplication.setInCogiWorkflowVisibilityOverride(true);
				captureImage();
			}
		}
		else {
			Log.w(LOG_TAG, "onstart - without note");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(note != null && note.getId() != 0) {
			note.update(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onSaveInstanceState");
		}

		if(note != null) {
			outState.putParcelable(KEY_INSTANCE_STATE_NOTE, note);
		}

		outState.putBoolean(KEY_INSTANCE_STATE_IS_CAPTURING, isCapturing);
	}

	@Override
	protected void onStop() {
		cogiService.unbind(this);
		super.onStop();
	}

	@Override
	protected boolean bufferingRequiredOnPause() {
		return CogiApplication.inCogiWorkflowVisibilityOverride();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// This case has no break, so after finish() it falls through and returns false.
			case android.R.id.home:
				if(note != null) {
					note.setTitle(titleView.getText().toString());
					note.setContent(contentView.getText().toString());
				}
				finish();
			default:
				return false;
		}
	}

	private void captureImage() {

		isCapturing = true;

		// The Uri is created on the note before either intent starts; here it is only logged,
		// while the camera is given getShareUri as its output.
		final Uri file = note.createUri(this);

		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "captureImage: " + file);
		}

		if (fromGallery) {
			final Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_GALLERY);
		}
		else {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.note.getShareUri(this));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		}
	}

	/**
	 * Synchronized together with performUpdateImageAsCaptured and onCogiServiceConnected, so the
	 * connection check and the deferral flag cannot interleave with the connect callback.
	 */
	private synchronized void updateImageAsCaptured() {
		if(cogiService.isConnected()) {
			performUpdateImageAsCaptured();
		} else {
			this.shouldPerformUpdateImageAsCaptured = true;
		}
	}

	private synchronized void performUpdateImageAsCaptured() {
		if(cogiService.isConnected()) {
			try {
				// If the service returns null, the activity stays open with isCapturing still
				// true, but the deferral flag is cleared.
				final ImageNote sessionNote = (ImageNote) cogiService.getPersistentImageNote(sessionId);
				if(sessionNote != null) {

					// Content and the image Uri move from the scratch note onto the persistent
					// one; update stores them before the image is scanned and the thumbnail is
					// made and scanned.
					sessionNote.setContent(note.getContent());
					sessionNote.setUri(note.getUri());

					sessionNote.update(this);
					sessionNote.scanImageFile(this);
					sessionNote.saveThumbnail(this);
					sessionNote.scanThumbnailFile(this);

					note = sessionNote;

					isCapturing = false;
					finish();
				}
				this.shouldPerformUpdateImageAsCaptured = false;
			} catch(RemoteException e) {
				Log.e(LOG_TAG, "Could not create an ImageNote in the persistent store", e);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK, such as a cancel, deletes the scratch note and finishes
		// without touching the session.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

				case REQUEST_CODE_CAMERA : {
					updateImageAsCaptured();
					break;
				}

				case REQUEST_CODE_GALLERY : {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG, "Image, " + data.getData() + ", selected.");
					}

					if(data.getData() != null) {
						try {
							// The picked image is copied into the note's own file, then follows
							// the same update path as a camera capture.
							note.copyImageFromContentUri(this, data.getData());
							updateImageAsCaptured();
						} catch(IOException e) {
							Log.w(LOG_TAG, "Failed to copy gallery image to image note.", e);

							if(note != null) {
								note.delete(this);
								note = null;
							}
							// Both gallery failure paths leave through onBackPressed, while a
							// non-OK result uses finish().
							onBackPressed();
						}
					} else {
						if(note != null) {
							note.delete(this);
							note = null;
						}
						onBackPressed();
					}
					break;
				}
			}
		} else {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "result code is not ok: " + resultCode);
			}
			if(note != null) {
				note.delete(this);
				note = null;
			}
			finish();
		}
	}

	@Override
	public synchronized void onCogiServiceConnected() {
		// Runs the update that updateImageAsCaptured deferred because the service was not yet
		// connected.
		if(shouldPerformUpdateImageAsCaptured) {
			performUpdateImageAsCaptured();
		}
	}

	@Override
	public synchronized void onCogiServiceDisconnected() {

	}


}
