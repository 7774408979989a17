/*
 * Singleton factory that returns a new, unconfigured AuthProgressDialog on each call.
 */
package com.belrerel.android.momentum.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory
{
	@Inject
	public AuthProgressDialogFactory()
	{}

	public AuthProgressDialog createAuthProgressDialog()
	{
		return new AuthProgressDialog();
	}
}
