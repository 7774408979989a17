package com.belrerel.android.momentum.auth;

import com.belrerel.android.momentum.signal.Signal;

/**
 * Provides the authentication state and operations to authenticate and log out.
 */
public interface AuthenticationProvider {
    /**
     * Whether you are actively authenticated
     */
    boolean isAuthenticated();

    /**
     * Gets fired every time the authentication state changes, with true if
     * authenticated and false if not.
     */
    Signal<Boolean> getAuthenticationChangedSignal();

    /**
     * Logs out.
     */
    void logout();

    /**
     * @return true success, false otherwise
     */
    boolean authenticate(String userId, String password, String integratorId) throws Exception;
}
