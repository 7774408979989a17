package com.belrerel.android.momentum.model;

/**
 * The distribution state of the content, indicates if it should be distributed
 * and, if so, its purpose.
 *
 */
public enum DistributionState {
    /**
     * These lowercase strings are what toString returns and what fromString accepts.
     */
    DISABLED("disabled"), TEST("test"), PRODUCTION("production");

	private String _name;

    /**
     * Constructor
     */
	private DistributionState(String name) {
		_name = name;
	}

    /**
     * Returns the name of this DistributionState
     */
	@Override
	public String toString() {
		return _name;
	}

    /**
     * Returns the correct DistributionState based on the name passed in.
     * Valid strings are "disabled", "test", and "production".
     */
	public static DistributionState fromString(String name) {
		if (name != null) {
		    for (DistributionState b : DistributionState.values()) {
		        if (name.equalsIgnoreCase(b.toString())) {
		            return b;
		        }
		    }
		}

		throw new IllegalArgumentException("Unknown state");
	}
}
