/*
 * Tracks two separate facts as one of four states: whether the phone is off hook, from
 * PhoneMonitor, and whether a managed call is active, from CogiServiceProxy events and a query on
 * connect. All state moves go through changeState, which tells the Receiver when the phone enters
 * or leaves an off-hook period with no managed call. start resets the state, binds the service,
 * seeds the hook state and only then begins phone monitoring; stop undoes this and clears the
 * context. State reads and changes happen inside methods synchronized on this object.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.Context;
import android.os.RemoteException;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

/**
 * Tracks whether the phone is in a call that is not managed by Cogi
 * and notifies the Receiver when that changes.
 */
public class UnmanagedCallMonitor implements PhoneMonitor.StateChangeListener, CogiServiceProxy.OnCallChangeListener, CogiServiceProxy.Listener {
    public static final String LOG_TAG = "UnmanagedCallMonitor";
    
    /**
     * Created once with this object as its listener and reused across start and stop cycles.
     */
    private final PhoneMonitor phoneManager = new PhoneMonitor(this);
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    private final Receiver receiver;
    

    
    /**
     * Saved by start and handed to every Receiver callback; it is null again after stop.
     */
    private Context context;
    private State state = State.ON_HOOK_UNMANAGED;
    
    /**
     * ON and OFF_HOOK describe the phone line; MANAGED means a managed call is known to be active.
     * Only OFF_HOOK_UNMANAGED means being in an unmanaged call.
     */
    private enum State {
        ON_HOOK_UNMANAGED,
        ON_HOOK_MANAGED,
        OFF_HOOK_MANAGED,
        OFF_HOOK_UNMANAGED
    }
    
    public UnmanagedCallMonitor(Receiver receiver) {
        
        this.receiver = receiver;
        this.cogiService.setOnCallChangeListener(this);
        this.cogiService.setListener(this);
    }

    public synchronized void start(Context context) {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "start()"); }
        
        // Because the state is reset first, an off-hook phone moves ON_HOOK_UNMANAGED to
        // OFF_HOOK_UNMANAGED and notifies onInUnmanagedCall, while the on-hook branch changes
        // nothing from this state.
        this.context = context;
        //force the state back to the right state on startup  
        this.state = State.ON_HOOK_UNMANAGED;
        
        //first - bind to the cogi service
        cogiService.bind(context);
        
        // if the phone is already in an unmanaged call,
        //  changeState to the matching state.
        if(phoneManager.isOffHook()) {
            onPhoneOffHook();
        }
        else {
            onPhoneOnHook();
        }
        
        //now, we can start monitoring the phone state
        phoneManager.start(context);
    }
    
    public synchronized void stop() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "stop()"); }
        
        // Uses the context saved by start, so stop relies on an earlier start.
        phoneManager.stop(this.context);
        cogiService.unbind(this.context);
        this.context = null;
        this.state = State.ON_HOOK_UNMANAGED;
    }
    
    public synchronized void onPhoneOnHook() {
        
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onPhoneOnHook(), state: " + this.state); }

        // Hook changes keep the managed flag as it is; states already on hook ignore the event.
        switch(this.state) {
        case OFF_HOOK_MANAGED:
            changeState(State.ON_HOOK_MANAGED);
            break;
        case OFF_HOOK_UNMANAGED:
            changeState(State.ON_HOOK_UNMANAGED);
            break;
        default:
            break;
        }
    }

    public synchronized void onPhoneOffHook() {
        
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onPhoneOffHook(), state: " + this.state); }

        switch(this.state) {
        case ON_HOOK_MANAGED:
            changeState(State.OFF_HOOK_MANAGED);
            break;
        case ON_HOOK_UNMANAGED:
            changeState(State.OFF_HOOK_UNMANAGED);
            break;
        default:
            break;
        }
    }

    /**
     * Only unmanaged states react; a second start while a managed call is active is ignored.
     */
    public synchronized void onCallStart(Call call) {
        
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onCallStart(), state: " + this.state); }
        switch(this.state) {
        case OFF_HOOK_UNMANAGED:
            changeState(State.OFF_HOOK_MANAGED);
            break;
        case ON_HOOK_UNMANAGED:
            changeState(State.ON_HOOK_MANAGED);
            break;
        default:
            break;
        }
    }

    public synchronized void onCallStop() {
        
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onManagedCallStop(), state: " + this.state); }
        
        switch(this.state) {
        case OFF_HOOK_MANAGED:
            changeState(State.OFF_HOOK_UNMANAGED);
            break;
        case ON_HOOK_MANAGED:
            changeState(State.ON_HOOK_UNMANAGED);
            break;
        default:
            break;
        }
    }

    public synchronized void onCallFail(String reason) {
        //a failed call is treated like a stopped one.
        onCallStop();
    }

    /**
     * Not synchronized itself, but the state change happens inside the synchronized onCallStop.
     */
    public void onCallFailPayment() {
        onCallStop();
    }

    /**
     * On connect, the service's current call brings the managed flag in line with events that may
     * have been missed before binding.
     */
    public synchronized void onCogiServiceConnected() {
        try {
            
            Call currentCall = cogiService.getCurrentCall();
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onCogiServiceConnected [" + this.state + "], call: " + currentCall); }
            // With no managed call, the receiver is told the current in-call status directly even
            // when the state already matches, so it hears the status on every connect.
            if(currentCall == null) {
                //no managed call is active.
                switch(this.state) {
                case ON_HOOK_MANAGED:
                    receiver.onOutOfUnmanagedCall(context);
                    changeState(State.ON_HOOK_UNMANAGED);
                    break;
                case OFF_HOOK_MANAGED:
                    receiver.onInUnmanagedCall(context);
                    changeState(State.OFF_HOOK_UNMANAGED);
                    break;
                case ON_HOOK_UNMANAGED:
                    receiver.onOutOfUnmanagedCall(context);
                    break;
                case OFF_HOOK_UNMANAGED:
                    receiver.onInUnmanagedCall(context);
                    break;
                default:
                    break;
                }
            }
            else {
                //we are in a managed call.
                switch(this.state) {
                case ON_HOOK_UNMANAGED:
                    changeState(State.ON_HOOK_MANAGED);
                    break;
                case OFF_HOOK_UNMANAGED:
                    changeState(State.OFF_HOOK_MANAGED);
                    break;
                default:
                    break;
                }
            }
        }
        catch(RemoteException e)
        {
            // On a RemoteException the state stays as it was.
            if(Log.isLoggable(LOG_TAG, Log.WARN)) { Log.w(LOG_TAG, "Couldn't get current call", e); }
        }
    }
    
    public void onCogiServiceDisconnected() {
        
    }

    /**
     * Notifies by transition: entering OFF_HOOK_UNMANAGED from any other state calls
     * onInUnmanagedCall, leaving it for any other state calls onOutOfUnmanagedCall, and all other
     * moves are silent. Example: a managed call stopping mid-call moves OFF_HOOK_MANAGED to
     * OFF_HOOK_UNMANAGED and calls onInUnmanagedCall. The new state is stored only after the
     * receiver returns.
     */
    private void changeState(State newState) {

        switch(this.state) {
        case ON_HOOK_MANAGED:
            switch(newState){
            case OFF_HOOK_UNMANAGED:
                receiver.onInUnmanagedCall(context);
                break;
            case OFF_HOOK_MANAGED:
            case ON_HOOK_UNMANAGED:
            default:
                break;
            }
            break;
        case OFF_HOOK_MANAGED:
            switch(newState){
            case OFF_HOOK_UNMANAGED:
                receiver.onInUnmanagedCall(context);
                break;
            case ON_HOOK_UNMANAGED:
            case ON_HOOK_MANAGED:
            default:
                break;
            }
            break;
        case OFF_HOOK_UNMANAGED:
            switch(newState){
            case OFF_HOOK_MANAGED:
            case ON_HOOK_MANAGED:
            case ON_HOOK_UNMANAGED:
                receiver.onOutOfUnmanagedCall(context);
                break;
            default:
                break;
            }
            break;
        case ON_HOOK_UNMANAGED:
            switch(newState){
            case OFF_HOOK_UNMANAGED:
                receiver.onInUnmanagedCall(context);
                break;
            case ON_HOOK_MANAGED:
            case OFF_HOOK_MANAGED:
            default:
                break;
            }
            break;
        default:
            break;
        }
        
        this.state = newState;
    }
    
    /**
     * Both callbacks get the context saved by start and are called while this monitor's lock is
     * held.
     */
    public interface Receiver {

        public void onOutOfUnmanagedCall(Context context);
        public void onInUnmanagedCall(Context context);
    }
 
}
