package edu.zalnefen.cnse.cogi.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A class to show a dialog when the session is getting ready to time out.
 *
 * It provides the user the option to continue but also has a timer counting down.
 *
 */
public class SessionTimeoutDialog extends AppCompatDialogFragment {

    /** The tag used for logging */
    public static final String LOG_TAG = "SessionTimeOutDialog";

    /**
     * Periodically updates the countdown shown in the dialog.
     */
    private Timer timer;

    /** The interval between updates for {@link #timer} in milliseconds. */
    private static final long TIMER_INTERVAL = 500;

    private View timerView;

    private TextView minutesView;

    private TextView secondsView;

    /**
     * An interface to allow notifying a calling class of user interactions.
     */
    public interface UserEventHandler {
        /**
         * Called when a user hits the "done" button.
         */
        void onDone();

        /**
         * Called when a user hits the "cancel button".
         */
        void onCancel();
    }

    /**
     * The handler for user events.
     */
    private UserEventHandler eventHandler;

    /**
     * The connection to the {@link CogiService}.
     */
    private final CogiServiceConnection serviceConnection = new CogiServiceConnection();

    /**
     * Builds the dialog around the countdown layout. OK stops the session and Cancel continues it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.session_end_timeout_title);
        builder.setMessage(R.string.session_end_timeout_message);
        builder.setIcon(R.drawable.icon_cogi);

        // OK Button
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                stopSession();
            }
        });
        // Cancel Button
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueSession();
                    }
                }
        );

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent because the builder attaches it. Until this runs timerView is
        // null, so timer ticks before then post nothing.
        timerView = inflater.inflate(R.layout.fragment_session_timeout_dialog, null);
        minutesView = (TextView)timerView.findViewById(R.id.minutes);
        secondsView = (TextView)timerView.findViewById(R.id.seconds);

        builder.setView(timerView);
        builder.setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Binds to the service and starts the countdown on every attach. onDetach undoes both.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding is asynchronous. Until onServiceConnected runs, the service is null and the stop
        // time reads as Long.MAX_VALUE.
        serviceConnection.bind();

        try {
            // If the activity does not implement the interface, the handler stays null and
            // onCancel and onDismiss notify nobody.
            eventHandler = (SessionTimeoutDialog.UserEventHandler) activity;
        } catch (ClassCastException e) {
            // log a warning that the callback is not implemented
            Log.w(LOG_TAG, "Activity, " + activity.getClass().getName()
                    + ", uses " + getClass().getName() + ", but does not implement "
                    + UserEventHandler.class.getName());
        }

        // Make sure there was not an old timer running and then start the timer again
        if (timer != null) {
            timer.cancel();
        }

        // A new Timer is needed because a cancelled java.util.Timer cannot schedule again.
        timer = new Timer();

        // The first tick comes 123 ms after attach, then one every TIMER_INTERVAL. Ticks run on
        // the Timer's own thread, not the UI thread.
        timer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    updateTimer();
                }
            },
            123,
            TIMER_INTERVAL
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        serviceConnection.unbind();
    }

    /**
     * Called on every timer interval to check if the seconds have ran out. Note: This is run on
     * non-UI thread.
     */
    private void updateTimer() {
        // Integer division truncates toward zero. So 125999 ms left gives 125 s, shown as 2 and
        // 05, and anything from -999 ms to 999 ms gives 0.
        final long timeRemaining = (serviceConnection.getSessionAutoStopTime() - System.currentTimeMillis()) / 1000;

        if (timeRemaining >= 0 && timerView != null) {
            timerView.post(new Runnable() {
                @Override
                public void run() {
                    if (minutesView != null && secondsView != null) {
                        if (timeRemaining / 60 > 0) {
                            minutesView.setText(Long.toString(timeRemaining / 60));
                        } else {
                            minutesView.setText("0");
                        }
                        // Seconds are zero padded to two digits; minutes are not.
                        secondsView.setText(String.format("%02d", timeRemaining % 60));
                    }
                }
            });
        } else if (timeRemaining < -1){
            // Only reached at -2 s or less, which means at least 2000 ms past the stop time. At -1
            // s nothing is shown or done. With no service the stop time is Long.MAX_VALUE, so this
            // never fires.
            getDialog().cancel();
        }
    }

    /**
     * Handle the user cancellation of the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Android dismisses a dialog after cancelling it. A cancel therefore also reaches
        // onDismiss, and the handler gets onCancel followed by onDone.
        if (eventHandler != null) {
            eventHandler.onCancel();
        }
    }

    /**
     * Handle the user dismissal of the dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (eventHandler != null) {
            eventHandler.onDone();
        }
    }


    /**
     * Tell the service to continue with the session.
     */
    private void continueSession() {
        // Continuing cancels rather than dismisses, so the handler hears onCancel and then onDone.
        serviceConnection.continueSession();
        getDialog().cancel();
    }

    /**
     * Tell the service to stop the current session.
     */
    private void stopSession() {
        // Stopping dismisses without a cancel, so the handler hears only onDone.
        serviceConnection.stopSession();
        getDialog().dismiss();
    }

    /**
     * A class to manage the binding with the {@link CogiService}.
     */
    private class CogiServiceConnection implements ServiceConnection {
        /** True when bound to the service; false otherwise. */
        private boolean isBound = false;

        /** The service provider. Null when not bound.*/
        private CogiServiceProvider service;

        public CogiServiceConnection() {}

        /**
         * Call to bind to the {@link CogiService}.
         */
        public synchronized void bind() {
            // isBound means a bind was requested, not that the service is connected. It keeps
            // repeated attaches from binding twice and makes unbind do nothing when no bind was
            // made.
            if (!isBound) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "starting and binding to CogiService");
                }
                Intent intent = new Intent(getActivity(), CogiService.class);
                getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
                isBound = true;
            }
        }

        /**
         * Call to unbind to the {@link CogiService}.
         */
        public synchronized void unbind() {
            if (isBound) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)){
                    Log.d(LOG_TAG, "unbinding CogiServiceConnection");
                }
                getActivity().unbindService(this);
                isBound = false;
            }
        }

        /**
         * Tell the service to continue with the current session.
         */
        public void continueSession() {
            // Calls made before onServiceConnected or after a disconnect are only logged.
            if (service != null) {
                try {
                    service.continueSession();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Problem with continueSession", e);
                }
            } else {
                Log.w(LOG_TAG, "continueSession called, but no service");
            }
        }

        /**
         * Gets the time in milliseconds that the session will be stopped.
         *
         * @return the time in milliseconds that the session will be stopped.
         */
        public long getSessionAutoStopTime() {
            // A missing service or a failed call reads as Long.MAX_VALUE, which updateTimer treats
            // as far in the future.
            CogiServiceProvider currentService = service;
            if (currentService != null) {
                try {
                    return currentService.getSessionAutoStopTime();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Problem getting the SessionAutoStopTime.", e);
                    return Long.MAX_VALUE;
                }
            }
            else {
                return Long.MAX_VALUE;
            }
        }

        /**
         * Tell the service to stop the current session.
         */
        public void stopSession() {
            if (service != null) {
                try {
                    service.stopCurrentSession();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Problem with stopSession", e);
                }
            } else {
                Log.w(LOG_TAG, "stopSession called, but no service");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the binder in its AIDL proxy; every call on it may throw RemoteException.
            service = CogiServiceProvider.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    }
}
