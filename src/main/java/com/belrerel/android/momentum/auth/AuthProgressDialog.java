/*
 * Shows an indeterminate, cancellable progress dialog with the sign-in progress message, and
 * reports a user cancel back to the AuthenticationFragment given through setAuthFragment.
 */
package com.belrerel.android.momentum.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belrerel.android.momentum.R;

public class AuthProgressDialog extends DialogFragment
{
	private AuthenticationFragment	_fragment			= null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.auth_progress_dialog));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		
		return progressDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// setAuthFragment must have been called before a cancel, since _fragment is used without a
		// null check.
		_fragment.cleanupAfterDialog();
	}

	public void setAuthFragment(AuthenticationFragment fragment)
	{
		_fragment = fragment;
	}
}
