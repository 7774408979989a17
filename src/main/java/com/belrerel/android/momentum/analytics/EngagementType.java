/*
 * Whether an overlay was started by the user or automatically; toString gives the analytics label.
 */
package com.belrerel.android.momentum.analytics;

public enum EngagementType
{
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;

    EngagementType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
