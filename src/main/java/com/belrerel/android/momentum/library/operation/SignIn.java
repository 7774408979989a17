/*
 * Signs a user in as a cancelable operation, using the username, password and token given at
 * construction. doWork passes them to the injected AuthenticationProvider and turns a false result
 * into an EntitlementException with INVALID_CREDENTIALS. postConstruct sets the injected
 * LibraryModel as owner after the base setup runs.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.entitlement.exceptions.EntitlementException;
import com.belrerel.android.momentum.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void>
{
	@Inject
	AuthenticationProvider _authenticationProvider;
	
	@Inject
	LibraryModel _libraryModel;
	
	private String _username;
	private String _password;
	private String _token;
	
	protected SignIn(String username, String password, String token)
	{
		super(true);
		
		_username = username;
		_password = password;
		_token = token;
		_isCancelable = true;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable
	{
		try
		{
			if (!_authenticationProvider.authenticate(_username, _password, _token))
			{
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "The credentials were refused");
			}
		}
		catch(Exception e)
		{
			// Rethrows unchanged, so the caller sees the provider's exception or the credentials
			// failure as is.
			throw e;
		}
	}
	
}
