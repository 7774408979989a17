package com.belrerel.android.momentum.entitlement;

/**
 * Represents an error that occurs while parsing an entitlement response.
 */
public class EntitlementParserException extends Exception {

    /**
     * Auto-generated version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Initializes new instance of {@link EntitlementParserException} with specified details.
     * 
     * @param throwable
     * details of the exception
     */
    public EntitlementParserException(Throwable throwable) {
        super(throwable);
    }
}
