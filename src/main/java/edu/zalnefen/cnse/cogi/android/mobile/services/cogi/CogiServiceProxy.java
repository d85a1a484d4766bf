/*
 * Wraps one connection to CogiService. bind() starts the binding and registers this object for six
 * service broadcasts, and onServiceConnected stores the remote interface. Each CogiServiceProvider
 * method then forwards to that interface, or throws RemoteException while no interface is held.
 * Broadcasts are routed by action to whichever of the four listener slots is set. unbind() undoes
 * the binding and the registration and tells the Listener, so it should get the same Context that
 * bind() got.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 *  This class is used to simplify binding to the CogiService from other application
 *  components. You have to have an instance of this class in your component to use it,
 *  but by having one instance the component has only to respond to a few callbacks and it is
 *  easier to manage creating/destorying the connection.
 */

public class CogiServiceProxy extends BroadcastReceiver implements CogiServiceProvider, ServiceConnection {
    /**
     * Null until onServiceConnected runs and again after unbind or a disconnect; isConnected()
     * reports on this field alone.
     */
    private CogiServiceProvider service;
    private Listener listener;
    private OnSnapshotChangeListener snapshotChangeListener;
    private OnSessionChangeListener sessionChangeListener;
    private OnUserChangeListener userChangeListener;
    private OnCallChangeListener callChangeListener;
    /**
     * True from bind() until unbind() or onServiceDisconnected, and it keeps bind() from binding
     * and registering the receiver twice.
     */
    private boolean isBound = false;

    public boolean isConnected(){
        return service != null;
    }

    public User getCurrentUser() throws RemoteException {
        // Every forwarding method uses this guard, so callers handle "not connected yet" and a
        // real remote failure in the same catch of RemoteException.
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getCurrentUser();
    }

    public void changeUser(User user) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.changeUser(user);
    }

    public Notebook getCurrentNotebook() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getCurrentNotebook();
    }

    public Session getCurrentSession() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getCurrentSession();
    }

    public void changeNotebook(Notebook notebook) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.changeNotebook(notebook);
    }

    public Session startNewSession() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.startNewSession();
    }

    public Session stopCurrentSession() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.stopCurrentSession();
    }

    public void changeSession(Session session) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.changeSession(session);
    }

    public void startAudioSnapshot() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.startAudioSnapshot();
    }

    public void stopAudioSnapshot() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.stopAudioSnapshot();
    }

    @Override
    public void startImageSnapshot(int flags, boolean isPersistent) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }

        /* Mark the app as being in the Cogi workflow before the image snapshot starts. */
        CogiApplication.setInCogiWorkflowVisibilityOverride(true);

        // The workflow override set above stays set even if this remote call throws.
        service.startImageSnapshot(flags, isPersistent);
    }

    @Override
    public Note getPersistentImageNote(int transactionId) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getPersistentImageNote(transactionId);
    }

    @Override
    public void startTextSnapshot() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.startTextSnapshot();
    }

    @Override
    public long getAudioSnapshotStartTime()
            throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getAudioSnapshotStartTime();
    }

    @Override
    public long getAudioBufferTime()
            throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getAudioBufferTime();
    }

    @Override
    public boolean isAudioSnapshotActive() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.isAudioSnapshotActive();
    }

    @Override
    public Call getCurrentCall() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getCurrentCall();
    }

    @Override
    public void continueSession() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.continueSession();
    }

    @Override
    public void checkSession() throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.checkSession();
    }

    @Override
    public long getSessionAutoStopTime()
            throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        return service.getSessionAutoStopTime();
    }

    @Override
    public void onStartCall(Call call) throws RemoteException {
        if (!isConnected()) {
            throw new RemoteException();
        }
        service.onStartCall(call);
    }

    /**
     * Does nothing if already bound. Otherwise BIND_AUTO_CREATE creates the service if needed, and
     * onServiceConnected later fills in service, so forwarding methods called right after bind()
     * still throw.
     */
    public synchronized void bind(Context context) {
        if (!isBound) {
            context.bindService(new Intent(context, CogiService.class), this, Context.BIND_AUTO_CREATE);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cogi.service.broadcast.session.change");
            intentFilter.addAction("com.cogi.service.broadcast.user.change");
            intentFilter.addAction("com.cogi.service.broadcast.snapshot.stop");
            intentFilter.addAction("com.cogi.service.broadcast.snapshot.start");
            intentFilter.addAction("com.cogi.service.broadcast.call.start");
            intentFilter.addAction("com.cogi.service.broadcast.call.stop");
            // From Android 13 (Tiramisu), a runtime receiver must say whether it is exported; not
            // exported means only this app's broadcasts arrive. Older versions instead limit
            // senders to holders of CogiService.RECEIVER_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter, CogiService.RECEIVER_PERMISSION, null);
            }

            isBound = true;
        }
    }

    /**
     * Undoes both registrations made by bind(); calling it when not bound does nothing, so the
     * Listener is not told twice.
     */
    public synchronized void unbind(Context context) {
        if (isBound) {
            context.unbindService(this);
            context.unregisterReceiver(this);
            // Cleared here because, after an explicit unbind, onServiceDisconnected is not what
            // clears it.
            service = null;

            isBound = false;

            if (listener != null) {
                listener.onCogiServiceDisconnected();
            }
        }
    }

    /**
     * Each listener kind has one slot, so setting one replaces the previous one and null turns
     * that kind off. The setters share the lock with onReceive, so a swap never happens in the
     * middle of a dispatch.
     */
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void setOnSessionChangeListener(OnSessionChangeListener listener) {
        this.sessionChangeListener = listener;
    }

    public synchronized void setOnSnapshotChangeListener(OnSnapshotChangeListener listener) {
        this.snapshotChangeListener = listener;
    }

    public synchronized void setOnUserChangeListener(OnUserChangeListener listener) {
        this.userChangeListener = listener;
    }
    public synchronized void setOnCallChangeListener(OnCallChangeListener listener) {
        this.callChangeListener = listener;
    }

    @Override
	public IBinder asBinder() {
        // Delegates to the connected service, so this is only usable while isConnected() is true.
        return service.asBinder();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Turns the raw binder into the CogiServiceProvider interface; from here on the forwarding
        // methods reach the service instead of throwing.
        this.service = CogiServiceProvider.Stub.asInterface(service);
        if (listener != null) {
            listener.onCogiServiceConnected();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName className) {
        service = null;

        isBound = false;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cogi.service.broadcast.session.change".equals(action) &&
            sessionChangeListener != null) {
            // The session comes from the broadcast extra and is passed on as is, which may be null
            // if the sender left it out.
            Session session = intent.getParcelableExtra("com.cogi.service.session");
            sessionChangeListener.onSessionChange(session, context);
        } else if ("com.cogi.service.broadcast.user.change".equals(action) &&
                userChangeListener != null) {
            userChangeListener.onUserChange(context);
        } else if ("com.cogi.service.broadcast.snapshot.stop".equals(action)
                && snapshotChangeListener != null) {
            snapshotChangeListener.onAudioSnapshotStop(context);
        } else if ("com.cogi.service.broadcast.snapshot.start".equals(action)
                && snapshotChangeListener != null) {
            snapshotChangeListener.onAudioSnapshotStart(context);
        } else if ("com.cogi.service.broadcast.call.start".equals(action)
                && callChangeListener != null) {
            // The Call is read from the broadcast extra; the stop action carries no call.
            Call call = intent.getParcelableExtra("com.cogi.service.call");
            callChangeListener.onCallStart(call);
        } else if ("com.cogi.service.broadcast.call.stop".equals(action)
                && callChangeListener != null) {
            callChangeListener.onCallStop();
        }
    }

    /**
     * Callback interface for when the proxy is connected to, or disconnected from, the CogiService.
     */
	public interface Listener {
		/**
		 * Called from onServiceConnected once the remote interface is stored.
		 */
		void onCogiServiceConnected();

		/**
		 * Called only from unbind(), not when the service disconnects by itself.
		 */
		void onCogiServiceDisconnected();
	}

    public interface OnSessionChangeListener {
	    void onSessionChange(Session session, Context context);
    }

    public interface OnSnapshotChangeListener {
        void onAudioSnapshotStart(Context context);
        void onAudioSnapshotStop(Context context);
    }

    public interface OnUserChangeListener {
        void onUserChange(Context context);
    }
    public interface OnCallChangeListener {
        void onCallStart(Call call);
        void onCallStop();
    }
}
