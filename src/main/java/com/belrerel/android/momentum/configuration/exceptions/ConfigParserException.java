package com.belrerel.android.momentum.configuration.exceptions;

/**
 * The Class ConfigParserException.
 */
public class ConfigParserException extends Exception
{

    private static final long serialVersionUID = 1L;

    /** Instantiates a new config parser exception. */
    public ConfigParserException(Throwable throwable)
    {
        // When the cause is non-null, the message becomes the cause's toString.
        super(throwable);
    }
}
