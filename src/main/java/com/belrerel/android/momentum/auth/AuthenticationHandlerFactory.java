package com.belrerel.android.momentum.auth;

import com.belrerel.android.momentum.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates AuthenticationHandler instances from an auth view and a sign in
 * implementation, supplying the injected LibraryModel.
 */
@Singleton
public class AuthenticationHandlerFactory {
    /**
     * Filled by member injection after construction, so it is null until the injector has run.
     */
    @Inject
    LibraryModel _libraryModel = null;

    @Inject
    public AuthenticationHandlerFactory() {

    }

    /**
     * Each call returns a new handler, although the factory itself is a singleton.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment view, ISignInHandler signInHandler) {
        return new AuthenticationHandler(view, _libraryModel, signInHandler);
    }
}
