/*
 * Runs a login in the background: unless the task was already cancelled, it returns the inherited
 * loginUser(true), otherwise null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;

public abstract class LoginUserTask extends AuthenticateUserTask {

	public LoginUserTask(final Context context, final String username, final String password) {
		super(context, username, password);
	}

	@Override
	protected final User doInBackground(final Void... params) {
		if (! isCancelled()) {
			return loginUser(true);
		} else {
			return null;
		}
	}
}
