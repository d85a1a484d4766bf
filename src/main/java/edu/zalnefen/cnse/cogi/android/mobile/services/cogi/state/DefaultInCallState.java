package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.CogiPhoneCallNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Base of the default states while a call is in progress. Records the call
 * times and sync state and hands the rest of each event to the subclass.
 */
public abstract class DefaultInCallState extends DefaultState
{
	// The call associated with this state
	private final Call call;

	/**
	 * Constructor.
	 * 
	 * @param controller
	 *            The recording controller
	 * @param user
	 *            The user associated with this state
	 * @param notebook
	 *            The notebook associated with this state
	 * @param call
	 *            The call associated with this state
	 */
	public DefaultInCallState(RecordingController controller, User user,
			Notebook notebook, Call call)
	{
		// Call parent constructor
		super(controller, user, notebook);

		// Save call to the state
		this.call = call;

		// Throw exception if the call is null
		if (call == null) {
			// The field is assigned before this check. Still, the throw means no state with a null
			// call is ever returned, and every handler below dereferences call.
			throw new IllegalArgumentException("Call is null");
		}
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onCallStart(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Call)
	 */
	@Override
	public State onCallStart(Context context, Call call)
			throws TransitionException
	{
		// Throw an exception - multiple calls should not be able to start
		throw new TransitionException("onCallStart called from a "
				+ getClass().getSimpleName() + ".  Only one called at a time.");
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#getCall()
	 */
	@Override
	public Call getCall()
	{
		// Never null, because the constructor enforces it.
		return call;
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onPhoneOnHook(android.content
	 * .Context)
	 */
	@Override
	public final State onPhoneOnHook(Context context) throws TransitionException
	{
		// Broadcast state
		Intent callStop = new Intent(
				"com.cogi.service.broadcast.call.stop");
		// onPhoneOnHook is final, so every in-call state broadcasts, saves, reports, syncs and
		// clears the notification in this order. Subclasses only choose the next state.
		context.sendBroadcast(callStop);

		// Change the call state to unsync
		call.setSyncState(Call.SyncState.UNSYNCD);

		// Set off hook data, if applicable
		if (isOffHook() == true) {
			// Set the end time
			call.setDeviceEndTime(System.currentTimeMillis());
		}

		// Save changes to call
		call.insertOrUpdate(context);

		// Report analytics for call state
		Analytics.onEndPhoneCall(context, call, getUser());

		// Schedule sync
		CogiSyncService.requestSync(this.getUser().getAccount(), null);

		// Clear the associated notification
		CogiPhoneCallNotification.clear(context);

		// Continue on call dispatch state
		return onPhoneOnHookInCall(context);
	}

	/*
	 * @see
	 * edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#onPhoneOffHook(android.content
	 * .Context)
	 */
	@Override
	public final State onPhoneOffHook(Context context)
			throws TransitionException
	{
		// Update call with off hook setting
		call.setDeviceTime(System.currentTimeMillis());
		// Only the device time is saved here. The sync state is left unchanged, unlike on hook and
		// call stop.
		call.insertOrUpdate(context);

		// Continue off hook events
		return onPhoneOffHookInCall(context);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * onCallStop(android.content.Context)
	 */
	@Override
	public final State onCallStop(Context context) throws TransitionException
	{
		// Broadcast state
		Intent callStop = new Intent(
				"com.cogi.service.broadcast.call.stop");
		// Call stop always sets the end time. onPhoneOnHook sets it only when the phone was off
		// hook.
		context.sendBroadcast(callStop);

		// Set the end time and change the sync state
		call.setDeviceEndTime(System.currentTimeMillis());
		// The unsynced flag and the end time are saved together by the single insertOrUpdate
		// below. This happens before the sync request.
		call.setSyncState(Call.SyncState.UNSYNCD);

		// Save changes to call
		call.insertOrUpdate(context);

		// Report analytics for call state
		Analytics.onEndPhoneCall(context, call, getUser());

		// Schedule sync
		CogiSyncService.requestSync(this.getUser().getAccount(), null);

		// Clear the associated notification
		CogiPhoneCallNotification.clear(context);

		// Handle in-call event
		return onCallStopInCall(context);
	}

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * changeSession(android.content.Context,
	 * edu.zalnefen.cnse.cogi.android.mobile.data.Session)
	 */
	@Override
	public final State changeSession(Context context, Session session)
			throws TransitionException
	{
		// If not null then link the session to the call
		if (session != null) {
			// The session is linked before the subclass runs. A null session skips the link, so
			// subclasses treat null only as no session.
			session.linkCall(context, call);
		}

		// Call on, on session in call
		return changeSessionInCall(context, session);
	}

	/**
	 * Tells whether the phone is off hook in this state.
	 */
	protected abstract boolean isOffHook();

	/*
	 * @see edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State#
	 * saveJSON(android.content.Context, org.json.JSONObject)
	 */
	@Override
	protected void saveJSON(Context context, JSONObject jsonObject)
			throws JSONException
	{
		// Save this specific state
		jsonObject.put("callId", call.getId());

		// Call the parent to save the base class information that is also stored in the
		// state
		super.saveJSON(context, jsonObject);
	}

	/**
	 * Process changing sessions which occurred while in call,
	 * 
	 * @param context
	 *            The context to use in handling the session change.
	 * @param session
	 *            The session associated with the change.
	 * @return The new state to continue on.
	 * @throws TransitionException
	 */
	protected abstract State changeSessionInCall(Context context,
			Session session) throws TransitionException;

	/**
	 * Process the phone going on hook as part of the in call process.
	 * 
	 * @param context
	 *            The context to use in handling an on hook event.
	 */
	protected abstract State onPhoneOnHookInCall(Context context);

	/**
	 * Process the phone going off hook as part of the in call process.
	 * 
	 * @param context
	 *            The context to use in handling an off hook event.
	 */
	protected abstract State onPhoneOffHookInCall(Context context);

	/**
	 * Process completing a call as part of the in call process.
	 * 
	 * @param context
	 *            The context to use in handling a call stop event.
	 */
	protected abstract State onCallStopInCall(Context context)
			throws TransitionException;

} // end DefaultInCallState class
