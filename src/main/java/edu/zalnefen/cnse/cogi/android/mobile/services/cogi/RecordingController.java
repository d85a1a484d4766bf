/*
 * Keeps the audio buffer settings and drives a RecordingManager to start and stop a rolling audio
 * buffer whose length is held in milliseconds. startBuffering records the start time that
 * getBufferedTime uses. If memory runs out, it shrinks the saved buffer length to its minimum and
 * retries once. A Timer runs the AudioBufferDisabler one second after it is scheduled. A debug
 * notification is shown while buffering when the demo preference is on, and is cleared on stop and
 * in onDestroy.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingController {
	public static final String LOG_TAG = "RecordingController";
	
	/**
	 * Runs on a Timer thread one second after scheduleDisableAudioBuffering; any exception it
	 * throws is logged as a warning.
	 */
	interface AudioBufferDisabler {
		void disableAudioBufferingAsScheduled() throws Exception;
	}
	
	static final long DISABLE_AUDIO_BUFFER_DELAY = 1000; // milliseconds
	public static final int RESULT_OK = 0;
	private final Context context;
	private final AudioBufferDisabler disabler;
	private final RecordingManager.AudioRecordingMonitor monitor;
	
	/**
	 * Passed to the manager divided by 1000, so 15000 becomes 15 seconds.
	 */
	private long bufferTime = 15 /* seconds */ * 1000; // milliseconds
	/**
	 * SystemClock.uptimeMillis at the last successful start, or -1 when not buffering.
	 */
	private long bufferStartTime = -1;
	private Timer disableAudioBufferTimer;
	private int localAudioSource = 0;
	
	RecordingController(Context context, AudioBufferDisabler disabler,
			RecordingManager.AudioRecordingMonitor monitor) {
		this.context = context;
		this.disabler = disabler;
		this.monitor = monitor;
	}
	
	int getLocalAudioSource() {
		return localAudioSource;
	}
	
	public void setLocalAudioSource(int localAudioSource) {
		this.localAudioSource = localAudioSource;
	}
	
	public synchronized void setBufferTime(long bufferTime) {
		this.bufferTime = bufferTime;
	}
	
	public synchronized long getBufferTime() {
		return bufferTime;
	}
	
	public synchronized void setBufferStartTime(long bufferStartTime) {
		this.bufferStartTime = bufferStartTime;
	}
	
	/**
	 * Time elapsed since the start, capped at bufferTime; e.g. a start 20000 ms ago with a 15000
	 * ms buffer gives 15000.
	 */
	public synchronized long getBufferedTime() {
		if (bufferStartTime > 0) {
			long bufferedTime = SystemClock.uptimeMillis() - bufferStartTime;
			if (bufferedTime < bufferTime) {
				return bufferedTime;
			} else {
				return bufferTime;
			}
		} else {
			return 0;
		}
	}
	
	public synchronized int startBuffering(RecordingManager manager) {
		return startBuffering(manager, localAudioSource);
	}
	
	public synchronized int startBuffering(RecordingManager manager,
			int localAudioSource) {
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "Start Buffering on source " + localAudioSource);
		}
		try {
			// The cast applies to bufferTime before the division, so the milliseconds become an
			// int and whole seconds are passed; 15500 gives 15.
			manager.startBuffering((int) bufferTime / 1000, localAudioSource, monitor);
			// Set only after the manager call returns, so a failed start leaves the previous
			// value.
			bufferStartTime = SystemClock.uptimeMillis();
			if (DemoPreferences.BufAudioNotification.get(context)) {
				postDebugBufferingNotification();
			}			
		} catch (OutOfMemoryError e) {
			// On the first OutOfMemoryError the saved buffer length is lowered to its minimum and
			// reloaded, then the start is retried once.
			HighlightPreferences.BufferLength.saveToMinimum(context);
			setBufferTime(HighlightPreferences.BufferLength.get(context));
			try {
				manager.startBuffering(
						(int) bufferTime / 1000, localAudioSource, monitor);
				bufferStartTime = SystemClock.uptimeMillis();
				if (DemoPreferences.BufAudioNotification.get(context)) {
					postDebugBufferingNotification();
				}
				Toast.makeText(context, context.getResources().getString(
						R.string.changed_buffer_setting_for_memory),
						Toast.LENGTH_LONG).show();
			} catch (OutOfMemoryError e1) {
				// After a second failure the toast is shown on a new thread, which needs its own
				// Looper. A helper thread quits that Looper after 5 seconds so the thread ends.
				// This thread waits 6 seconds, then rethrows the error.
				Thread alertMe = new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(context, context.getResources().getString(
								R.string.out_of_memory_buffer),
								Toast.LENGTH_LONG).show();
						final Looper looper = Looper.myLooper();
						(new Thread() {
							public void run() {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
								if (null != looper) {
									looper.quit();
								}
							}
						}).start();
						Looper.loop();
					}
				};
				alertMe.start();
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e2) {
				}
				throw e1;
			}
		}
		return RESULT_OK;
	}
	
	/**
	 * Stop capturing audio. Does <b>NOT</b> automatically start a new buffer.
	 */
	public synchronized void stopBuffering(RecordingManager manager) {
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "Stop Buffering");
		}
		manager.stopBuffering();
		// With -1, getBufferedTime returns 0 until the next start.
		bufferStartTime = -1;
		clearDebugBufferingNotification();
	}

	public synchronized void scheduleDisableAudioBuffering() {
		// Cancelling the previous Timer leaves only the latest request pending.
		if (null != disableAudioBufferTimer) {
			disableAudioBufferTimer.cancel();
			disableAudioBufferTimer = null;
		}
		disableAudioBufferTimer = new Timer();
		disableAudioBufferTimer.schedule((new TimerTask() {
			@Override
			public void run() {
				try {
					// Each Timer runs its task on its own background thread, so prepare gives that
					// thread a Looper for the disabler.
					Looper.prepare();
					disabler.disableAudioBufferingAsScheduled();
				} catch (Exception e) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "Problem disabling audio if appropriate", e);
					}
				}
			}
		}), DISABLE_AUDIO_BUFFER_DELAY);
	}
	
	public void onDestroy() {
		clearDebugBufferingNotification();
	}
	
	void postDebugBufferingNotification() {
		Resources res = context.getResources();
		NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
		
		builder.setSmallIcon(R.drawable.ic_notification_recording);
		builder.setContentTitle(res.getString(R.string.recording_notification_title));
		builder.setContentText(res.getString(R.string.tag_line));
		builder.setOngoing(true);
		
		Intent notificationIntent = new Intent(context, SnapshotActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// clearDebugBufferingNotification cancels by this same resource id, so it removes exactly
		// this notification.
		int bufId = res.getInteger(R.integer.debug_audio_buffering_notification);
		nm.notify(bufId, builder.build());
	}
	
	void clearDebugBufferingNotification() {
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		int bufId = context.getResources().getInteger(
				R.integer.debug_audio_buffering_notification);
		nm.cancel(bufId);
	}
}
