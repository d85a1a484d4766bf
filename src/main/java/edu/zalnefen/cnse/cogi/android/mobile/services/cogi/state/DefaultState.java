/*
 * Base behaviour for states with no session open: getSession yields null, and requests that need a
 * session, such as stopping one or taking audio snapshots, fail with a TransitionException
 * carrying a localized message. Starting a session is the one real transition. It reuses the
 * notebook's most recent session when that session is empty, otherwise it creates a new one, and
 * it passes the session to changeSession so the subclass picks the next state. Subclasses may
 * override onCallStop and isLocalAudioBufferingRequired but not the final methods.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;

/**
 * State for which there is no session in progress.
 */
public abstract class DefaultState extends State {
    
    public DefaultState(RecordingController recordingController,
            User user, Notebook notebook) {
        super(recordingController, user, notebook);
    }
    
    @Override
    public final State startNewSession(Context context) 
            throws TransitionException {
        // A session must belong to a notebook, so with no notebook the transition is refused
        // before anything is created or changed.
        if(getNotebook() == null) {
            String msg = context.getResources().getString(
                    R.string.error_no_notebook_for_session);
            throw new TransitionException(msg);
        }
        Session reuseSession = getNotebook().getMostRecentSession(context);
        // An empty most recent session is recycled instead of adding a blank one; e.g. if the last
        // session holds no notes, it is reset to the current time and reused, and newSession is
        // never called.
        if ((reuseSession != null) && reuseSession.isEmpty(context)) {
            if (Log.isLoggable("CogiService", Log.INFO)) {
                Log.i("CogiService", "startNewSession called," +
                        " but the most recent session has no notes," +
                        " so it will be updated instead.");
            }
            User user = getUser();
            // The username stays null when no user is set, and reset receives that null.
            String username = null;
            if(user != null) {
                username = user.getName();
            }
            reuseSession.reset(context, System.currentTimeMillis(), username);
            reuseSession.update(context);
        } else {
            // Clearing the reference sends a non-empty or absent session down to newSession below.
            reuseSession = null;
        }
        Session session;
        if (reuseSession == null) {
            session = getNotebook().newSession(context);
        } else {
            session = reuseSession;
        }
        // changeSession is inherited, so the concrete subclass decides which in-session state
        // results.
        return changeSession(context, session);
    }
    
    @Override
    public final State stopCurrentSession(Context context) 
            throws TransitionException {
        String msg = context.getResources().getString(
                R.string.error_no_session_to_stop);
        throw new TransitionException(msg);
    }
    
    @Override
    public final State startAudioSnapshot(Context context) 
            throws TransitionException {
        Log.w("CogiService", "startAudioSnapshot while in " +
                getClass().getSimpleName());
        String msg = context.getResources().getString(
                R.string.error_no_session_for_snapshot);
        throw new TransitionException(msg);
    }
    
    @Override
    public final State stopAudioSnapshot(Context context) 
            throws TransitionException {
        Log.w("CogiService", "stopAudioSnapshot while in " +
                getClass().getSimpleName());
        String msg = context.getResources().getString(
                R.string.error_no_session_for_snapshot);
        throw new TransitionException(msg);
    }

    @Override
    public boolean isLocalAudioBufferingRequired() {
        return false;
    }
    
    /**
     * Not final, so a subclass that tracks a call can override it; here it always throws because
     * no call exists.
     */
    @Override
    public State onCallStop(Context context) 
            throws TransitionException {
        throw new TransitionException("onCallStop called from " + 
                getClass().getSimpleName() + 
                ".  This doesn't work as there currently is no call.");
    }

    @Override
    public final Session getSession() {
        return null;
    }
}
