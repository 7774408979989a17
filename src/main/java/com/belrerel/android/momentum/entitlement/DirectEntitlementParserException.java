package com.belrerel.android.momentum.entitlement;

/**
 * Represents an error that occurs while parsing a direct entitlement service response.
 */
public class DirectEntitlementParserException extends Exception {

    /**
     * Auto-generated version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Initializes new instance of {@link DirectEntitlementParserException} with specified details.
     * 
     * @param throwable
     * details of the exception
     */
    public DirectEntitlementParserException(Throwable throwable) {
        super(throwable);
    }
}
