/*
 * Starts and binds the playback service, keeps the interface it receives and forwards each
 * playback call to it, while status updates come back as local broadcasts that are turned into
 * Listener callbacks. Call bind first and wait for onPlaybackServiceConnected or isConnected.
 * Before the connection arrives, and after unbind or a disconnect, each forwarding method throws
 * RemoteException. unbind releases both the service binding and the broadcast registration.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;

import java.util.List;

public class PlaybackServiceProxy extends BroadcastReceiver implements
    PlaybackServiceProvider, ServiceConnection {

  /**
   * Callbacks are made from onServiceConnected and onReceive, both while holding this object's
   * lock.
   */
  public static interface Listener {
    void onPlaybackServiceConnected();
    void onPlaybackProgress(int audioNoteId, int progressMillis, int durationMillis);
    void onPlaybackResume(int audioNoteId, boolean isPlayall);
    void onPlaybackPause(int audioNoteId);
    void onPlayAllFinished();
  }

  /**
   * Makes repeated bind and unbind calls no-ops, so the service is not bound twice and the
   * receiver is not registered twice.
   */
  private boolean isBound = false;
  /**
   * Null until onServiceConnected and again after unbind or onServiceDisconnected; the forwarding
   * methods treat null as not connected.
   */
  private PlaybackServiceProvider service;
  private Listener listener;

  public synchronized void bind(Context context) {
    if (!isBound) {
      // Starting the service as well as binding it keeps it running after this client unbinds,
      // until it is stopped.
      context.startService(new Intent(context, PlaybackService.class));
      // The binding completes asynchronously: service stays null until onServiceConnected runs.
      context.bindService(new Intent(context, PlaybackService.class), this,
          Context.BIND_AUTO_CREATE);

      // Each action must match the string the service broadcasts with, character for character, or
      // that callback never fires.
      IntentFilter filterA = new IntentFilter();
      filterA.addAction("com.cogi.services.PlaybackService.action.pause");
      filterA.addAction("com.cogi.services.PlaybackService.action.progress");
      filterA.addAction("com.cogi.services.PlaybackService.action.resume");
      filterA.addAction("com.cogi.service.PlaybackService.action.playallfinished");
      LocalBroadcastManager.getInstance(context).registerReceiver(this, filterA);

      // Set as soon as the requests are issued, before the connection arrives, so a second bind
      // during that wait does nothing.
      isBound = true;
    }
  }

  public synchronized void unbind(Context context) {
    if (isBound) {
      // Unbinding does not trigger onServiceDisconnected, so service is cleared here directly.
      context.unbindService(this);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

      service = null;
      isBound = false;
    }
  }

  public synchronized void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public IBinder asBinder() {
    return service.asBinder();
  }

  public synchronized boolean isConnected() {
    return service != null;
  }

  @Override
  public boolean selectAudioNote(AudioNote audioNote) throws RemoteException {
    // Copies the field into a local so the null check and the call use the same reference even if
    // a disconnect clears the field in between; these methods do not take the lock.
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.selectAudioNote(audioNote);
  }

  @Override
  public void setAudioNotes(List<AudioNote> audioNotes) throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    service.setAudioNotes(audioNotes);
  }

  @Override
  public void setImageNotes(List<ImageNote> imageNotes) throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    service.setImageNotes(imageNotes);
  }

  @Override
  public void setSessionTitle(String title) throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    service.setSessionTitle(title);
  }

  @Override
  public int getCurrentPosition() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.getCurrentPosition();
  }

  @Override
  public int getDuration() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.getDuration();
  }

  @Override
  public boolean isPlaying() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.isPlaying();
  }

  @Override
  public boolean playAll() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.playAll();
  }

  @Override
  public boolean resume() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.resume();
  }

  @Override
  public boolean pause() throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.pause();
  }

  @Override
  public boolean seekTo(int milliseconds) throws RemoteException {
    PlaybackServiceProvider service = this.service;
    if (service == null) throw new RemoteException();
    return service.seekTo(milliseconds);
  }

  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder service) {
    // asInterface hands back the service object itself when it runs in this process, otherwise a
    // Binder-backed proxy.
    this.service = PlaybackServiceProvider.Stub.asInterface(service);
    if (listener != null)
      listener.onPlaybackServiceConnected();
  }

  @Override
  public synchronized void onServiceDisconnected(ComponentName name) {
    // Runs when the connection to the service is lost. Clearing isBound lets a later bind call
    // bind again.
    this.service = null;
    isBound = false;
  }

  @Override
  public synchronized void onReceive(Context context, Intent intent) {
    // Broadcasts that arrive while no listener is set are dropped.
    if (listener != null) {
      String action = intent.getAction();
      if ("com.cogi.services.PlaybackService.action.progress".equals(action)) {
        // Missing extras default to -1 for the id, time and duration, and to false for the
        // play-all flag, so listeners can receive these values.
        int id = intent.getIntExtra("com.cogi.services.PlaybackService.extra.audioNoteId", -1);
        int progress = intent.getIntExtra("com.cogi.services.PlaybackService.extra.currentTime", -1);
        int duration = intent.getIntExtra("com.cogi.services.PlaybackService.extra.duration", -1);
        listener.onPlaybackProgress(id, progress, duration);
      }
      else if ("com.cogi.services.PlaybackService.action.resume".equals(action)) {
        int id = intent.getIntExtra("com.cogi.services.PlaybackService.extra.audioNoteId", -1);
        boolean isPlayall = intent.getBooleanExtra("com.cogi.services.PlaybackService.extra.isPlayall", false);
        listener.onPlaybackResume(id, isPlayall);
      }
      else if ("com.cogi.services.PlaybackService.action.pause".equals(action)) {
        int id = intent.getIntExtra("com.cogi.services.PlaybackService.extra.audioNoteId", -1);
        listener.onPlaybackPause(id);
      }
      else if ("com.cogi.service.PlaybackService.action.playallfinished".equals(action)) {
        listener.onPlayAllFinished();
      }
    }
  }
}
