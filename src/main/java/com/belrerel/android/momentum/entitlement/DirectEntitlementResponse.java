/*
 * Carries one sign-in result; -1 and nulls mark fields never set.
 */
package com.belrerel.android.momentum.entitlement;

public class DirectEntitlementResponse {

    public int httpResponseCode = -1;

    public String token = null;

    public String errorCode = null;
}
