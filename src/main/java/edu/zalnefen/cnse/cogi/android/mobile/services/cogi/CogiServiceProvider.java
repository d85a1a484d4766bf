/*
 * Declares the in-process binder contract for CogiService, covering user, notebook and session
 * switching, audio, image and text snapshots, and calls. The Stub registers itself under
 * DESCRIPTOR when constructed, and asInterface finds it again through queryLocalInterface with the
 * same string. A client therefore binds the service, passes the IBinder from onServiceConnected to
 * asInterface, and calls the returned object directly. The Stub does not override onTransact, so
 * an IBinder from another process resolves to null rather than to a working object.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 * Binder contract for the CogiService. The service runs in the application's own process, so
 * clients always get the service's Stub itself back from asInterface and every call is a plain
 * method call; no Proxy is needed.
 */
public interface CogiServiceProvider extends IInterface {

  /** Service-side base of the {@link CogiServiceProvider} binder. */
  abstract class Stub extends Binder implements CogiServiceProvider {
    /**
     * Must be the same string in attachInterface and queryLocalInterface: a binder attached under
     * any other descriptor makes asInterface return null.
     */
    private static final String DESCRIPTOR =
        "edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider";

    public Stub() {
      // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds it.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * @param obj the binder handed to onServiceConnected
     * @return the local service implementation, or null when obj is null or is not a
     * CogiServiceProvider of this process
     */
    public static CogiServiceProvider asInterface(IBinder obj) {
      if (obj == null) return null;
      // Returns the IInterface that attachInterface stored only when the descriptor matches; for a
      // binder from another process it returns null, which falls through to the final return.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof CogiServiceProvider) {
        return (CogiServiceProvider) iin;
      }
      return null;
    }

    @Override
    public IBinder asBinder() {
      // The Stub is itself the Binder, so no separate object backs it.
      return this;
    }
  }

  User getCurrentUser() throws RemoteException;

  void changeUser(User user) throws RemoteException;

  Notebook getCurrentNotebook() throws RemoteException;

  Session getCurrentSession() throws RemoteException;

  Session startNewSession() throws RemoteException;

  Session stopCurrentSession() throws RemoteException;

  void changeSession(Session session) throws RemoteException;

  void changeNotebook(Notebook notebook) throws RemoteException;

  void startAudioSnapshot() throws RemoteException;

  void stopAudioSnapshot() throws RemoteException;

  void startImageSnapshot(int sessionId, boolean shouldGetFromGallery) throws RemoteException;

  Note getPersistentImageNote(int sessionId) throws RemoteException;

  void startTextSnapshot() throws RemoteException;

  long getAudioSnapshotStartTime() throws RemoteException;

  long getAudioBufferTime() throws RemoteException;

  boolean isAudioSnapshotActive() throws RemoteException;

  void continueSession() throws RemoteException;

  void checkSession() throws RemoteException;

  long getSessionAutoStopTime() throws RemoteException;

  void onStartCall(Call call) throws RemoteException;

  Call getCurrentCall() throws RemoteException;
}
