package com.belrerel.android.momentum.auth;

import com.belrerel.android.momentum.library.operation.SignIn;

/**
 * Simple interface to implement for hooking into auth.
 */
public interface ISignInHandler {
    /**
     * Produces the SignIn operation for the given credentials.
     */
    SignIn signIn(String userId, String password);
}
