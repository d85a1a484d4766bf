/*
 * Defines a playback-control contract and carries it across processes over Android Binder. A
 * caller passes a binder to Stub.asInterface. If the binder belongs to a same-process object that
 * implements the interface, that object comes back directly; otherwise a Proxy wraps it and turns
 * each call into a Parcel sent with a transaction code. On the serving side, Stub.onTransact
 * matches the code, reads the arguments in the order the Proxy wrote them, calls the subclass's
 * method and writes the status and result back. A single process-wide fallback can be registered
 * for transactions the remote side does not handle, and Default supplies neutral values for every
 * method.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;

import java.util.List;

/**
 * Every method declares RemoteException so binder-backed implementations can report a failed call,
 * or an exception raised on the other side, to their caller.
 */
public interface PlaybackServiceProvider extends IInterface {

  /**
   * Handles the implementation of the {@link PlaybackServiceProvider} interface using binder
   * communication.
   */
  abstract class Stub extends Binder implements PlaybackServiceProvider {
    /**
     * Identifies the interface on both ends. The Proxy writes it as the token of every request,
     * onTransact checks it with enforceInterface, and the constructor attaches it so
     * queryLocalInterface can find a same-process instance; both sides must use this exact string.
     */
    private static final String DESCRIPTOR =
        "edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProvider";

    /**
     * Transaction codes are offsets from FIRST_CALL_TRANSACTION, e.g. seekTo is
     * FIRST_CALL_TRANSACTION + 10; client and server must share this numbering, so reordering or
     * inserting an entry breaks any peer built with different values.
     */
    static final int TRANSACTION_selectAudioNote = (FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setAudioNotes = (FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setSessionTitle = (FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setImageNotes = (FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getCurrentPosition = (FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getDuration = (FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_isPlaying = (FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_resume = (FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_playAll = (FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_pause = (FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_seekTo = (FIRST_CALL_TRANSACTION + 10);

    public Stub() {
      // Registering this object under DESCRIPTOR is what lets asInterface return it directly to
      // same-process callers instead of wrapping it in a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      // The Stub is itself the Binder, so it is its own binder.
      return this;
    }

    /**
     * The method through which the clients of {@link PlaybackServiceProvider} bind into
     * the implementation of the interface.
     *
     * @param obj the service object
     * @return subclass of {@link PlaybackServiceProvider.Stub} or {@link
     * PlaybackServiceProvider.Stub.Proxy} based on if we are in the same process.
     */
    public static PlaybackServiceProvider asInterface(IBinder obj) {
      // A null binder yields null rather than a Proxy, so callers must check the result.
      if (obj == null) return null;
      // For a binder living in this process this returns the object attached in the constructor;
      // for a remote binder it returns null.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

      // The instanceof test keeps an object registered under the same descriptor but of another
      // type from being cast here.
      if (iin != null && ((iin instanceof PlaybackServiceProvider))) {
        return (PlaybackServiceProvider) iin;
      }
      // Cross-process case: every call on the returned Proxy goes through transact on the wrapped
      // binder.
      return new PlaybackServiceProvider.Stub.Proxy(obj);
    }

    @Override
    public boolean onTransact(
        int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Each case checks the token, reads arguments in the Proxy's write order, calls the subclass
      // implementation, then writes writeNoException before any result so the Proxy's
      // readException finds the status first.
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // Answers the system's descriptor query so the framework can learn which interface this
          // binder implements.
          reply.writeString(DESCRIPTOR);
          return true;
        }

        case TRANSACTION_selectAudioNote: {
          // enforceInterface throws if the request's token is not DESCRIPTOR, rejecting parcels
          // addressed to another interface.
          data.enforceInterface(DESCRIPTOR);
          AudioNote audioNote = null;
          // A leading int says whether a note follows: 0 means the client passed null, so the
          // implementation receives null; any nonzero value makes the note be read from the rest
          // of the parcel.
          if ((0 != data.readInt())) {
            audioNote = AudioNote.CREATOR.createFromParcel(data);
          }
          boolean _result = this.selectAudioNote(audioNote);
          reply.writeNoException();
          // Booleans travel as ints, true as 1 and false as 0; the Proxy treats any nonzero value
          // as true.
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_setAudioNotes: {
          data.enforceInterface(DESCRIPTOR);
          // Rebuilds the list the Proxy wrote with writeTypedList; a null list sent by the client
          // arrives as null.
          List<AudioNote> audioNotes = data.createTypedArrayList(AudioNote.CREATOR);
          this.setAudioNotes(audioNotes);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setSessionTitle: {
          data.enforceInterface(DESCRIPTOR);
          // The title may be null if the client sent null.
          String title = data.readString();
          this.setSessionTitle(title);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setImageNotes: {
          data.enforceInterface(DESCRIPTOR);
          List<ImageNote> imageNotes = data.createTypedArrayList(ImageNote.CREATOR);
          this.setImageNotes(imageNotes);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCurrentPosition: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getCurrentPosition();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getDuration: {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getDuration();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isPlaying: {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.isPlaying();
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_resume: {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.resume();
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_playAll: {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.playAll();
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_pause: {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.pause();
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_seekTo: {
          data.enforceInterface(DESCRIPTOR);
          // The offset is read as a plain int with no range check here, so the implementation
          // receives whatever value the caller sent.
          int msec = data.readInt();
          boolean _result = this.seekTo(msec);
          reply.writeNoException();
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
      }
      // Codes not matched above go to Binder's default handling, which returns false for codes it
      // does not know.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements PlaybackServiceProvider {
      /**
       * The binder every request is sent through; asBinder also returns it, so the proxy can be
       * handed on as the underlying binder.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      /**
       * Changes the current audio note.
       *
       * @param audioNote the new audio note
       * @return true if the audio note was selected
       */
      public boolean selectAudioNote(AudioNote audioNote) throws RemoteException {
        // Both parcels come from the platform pool and must be recycled. The finally block returns
        // them even when transact or readException throws, and on the early return through the
        // fallback.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          // The token goes first because onTransact's enforceInterface reads it before anything
          // else.
          data.writeInterfaceToken(DESCRIPTOR);
          // Mirrors the null flag read in onTransact: 1 followed by the note's fields, or 0 alone
          // for null.
          if ((audioNote != null)) {
            data.writeInt(1);
            audioNote.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // transact returns false when the remote side did not handle the code. Only then, and
          // only if a fallback was registered with setDefaultImpl, is the call repeated locally
          // with the same argument.
          boolean _status = mRemote.transact(Stub.TRANSACTION_selectAudioNote, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().selectAudioNote(audioNote);
          }
          // readException rethrows any exception the server recorded in place of writeNoException,
          // so the result int is read only after a clean status.
          reply.readException();
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /**
       * Set the currently visible audio notes for this session.
       *
       * @param audioNotes the audio notes
       */
      public void setAudioNotes(List<AudioNote> audioNotes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writes the element count, then each element; this must match createTypedArrayList on
          // the serving side.
          data.writeTypedList(audioNotes);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setAudioNotes, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setAudioNotes(audioNotes);
            // Returns without reading the reply; the finally block still recycles both parcels.
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Set the title for this session
       *
       * @param title the session title
       */
      public void setSessionTitle(String title) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writes the title after the token, matching the readString order in onTransact.
          data.writeString(title);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setSessionTitle, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setSessionTitle(title);
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Set the currently visible image notes for this session.
       *
       * @param imageNotes the image notes
       */
      public void setImageNotes(List<ImageNote> imageNotes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Uses the same count-then-elements layout as setAudioNotes, read back with ImageNote's
          // creator.
          data.writeTypedList(imageNotes);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setImageNotes, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setImageNotes(imageNotes);
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /** @return the current playback position */
      public int getCurrentPosition() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int _result;
        try {
          // Getters send only the token; the reply carries the status followed by one int.
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentPosition, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCurrentPosition();
          }
          reply.readException();
          _result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /** @return the length of the audio note */
      public int getDuration() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDuration, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDuration();
          }
          reply.readException();
          _result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /** @return true if the audio note is currently playing */
      public boolean isPlaying() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isPlaying, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isPlaying();
          }
          reply.readException();
          // Decodes the 1-or-0 int written by onTransact, so any nonzero value counts as true.
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /** @return true if the playback was resumed successfully */
      public boolean resume() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resume, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().resume();
          }
          reply.readException();
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /**
       * Starts playback of all the audio notes in the session in a sequence
       *
       * @return true if the playback was started
       */
      public boolean playAll() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_playAll, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().playAll();
          }
          reply.readException();
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /** @return if the playback was paused successfully */
      public boolean pause() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_pause, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().pause();
          }
          reply.readException();
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /**
       * Seek to the desired playback position.
       *
       * @param milliseconds how far from the beginning to seek
       * @return if the seeking was successful
       */
      public boolean seekTo(int milliseconds) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The offset follows the token, matching the read order in onTransact.
          data.writeInt(milliseconds);
          boolean _status = mRemote.transact(Stub.TRANSACTION_seekTo, data, reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().seekTo(milliseconds);
          }
          reply.readException();
          _result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      /**
       * Process-wide fallback shared by all Proxy instances. setDefaultImpl writes it, and
       * getDefaultImpl reads it on every unhandled transaction.
       */
      public static PlaybackServiceProvider sDefaultImpl;
    }

    public static boolean setDefaultImpl(PlaybackServiceProvider impl) {
      // Accepts only the first non-null implementation; a null argument, or any call after one has
      // been set, leaves the fallback unchanged and returns false. E.g. setDefaultImpl(a) returns
      // true, then setDefaultImpl(b) returns false and a stays.
      if (PlaybackServiceProvider.Stub.Proxy.sDefaultImpl == null && impl != null) {
        PlaybackServiceProvider.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static PlaybackServiceProvider getDefaultImpl() {
      // Null until setDefaultImpl succeeds, which disables the fallback path in every Proxy
      // method.
      return PlaybackServiceProvider.Stub.Proxy.sDefaultImpl;
    }
  }

  /**
   * Inert implementation: setters do nothing, getters return 0 and boolean operations return
   * false. It can be registered with setDefaultImpl so unhandled transactions yield these neutral
   * values.
   */
  class Default implements PlaybackServiceProvider {
    @Override
    public boolean selectAudioNote(AudioNote audioNote) throws RemoteException {
      return false;
    }

    @Override
    public void setAudioNotes(List<AudioNote> audioNotes) throws RemoteException {}

    @Override
    public void setSessionTitle(String title) throws RemoteException {}

    @Override
    public void setImageNotes(List<ImageNote> imageNotes) throws RemoteException {}

    @Override
    public int getCurrentPosition() throws RemoteException {
      return 0;
    }

    @Override
    public int getDuration() throws RemoteException {
      return 0;
    }

    @Override
    public boolean isPlaying() throws RemoteException {
      return false;
    }

    @Override
    public boolean resume() throws RemoteException {
      return false;
    }

    @Override
    public boolean playAll() throws RemoteException {
      return false;
    }

    @Override
    public boolean pause() throws RemoteException {
      return false;
    }

    @Override
    public boolean seekTo(int milliseconds) throws RemoteException {
      return false;
    }

    @Override
    public IBinder asBinder() {
      // Not backed by any binder, so there is none to return.
      return null;
    }
  }

  /**
   * Changes the current audio note.
   *
   * @param audioNote the new audio note
   * @return true if the audio note was selected
   */
  boolean selectAudioNote(AudioNote audioNote) throws RemoteException;

  /**
   * Set the currently visible audio notes for this session.
   *
   * @param audioNotes the audio notes
   */
  void setAudioNotes(List<AudioNote> audioNotes) throws RemoteException;

  /**
   * Set the title for this session
   *
   * @param title the session title
   */
  void setSessionTitle(String title) throws RemoteException;

  /**
   * Set the currently visible image notes for this session.
   *
   * @param imageNotes the image notes
   */
  void setImageNotes(List<ImageNote> imageNotes) throws RemoteException;

  /** @return the current playback position */
  int getCurrentPosition() throws RemoteException;

  /** @return the length of the audio note */
  int getDuration() throws RemoteException;

  /** @return true if the audio note is currently playing */
  boolean isPlaying() throws RemoteException;

  /** @return true if the playback was resumed successfully */
  boolean resume() throws RemoteException;

  /**
   * Starts playback of all the audio notes in the session in a sequence
   *
   * @return true if the playback was started
   */
  boolean playAll() throws RemoteException;

  /** @return if the playback was paused successfully */
  boolean pause() throws RemoteException;

  /**
   * Seek to the desired playback position.
   *
   * @param milliseconds how far from the beginning to seek
   * @return if the seeking was successful
   */
  boolean seekTo(int milliseconds) throws RemoteException;
}
