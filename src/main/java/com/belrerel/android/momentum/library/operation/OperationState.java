/*
 * The seven states of an operation's lifecycle, from INITIALIZED to SUSPENDED.
 */
package com.belrerel.android.momentum.library.operation;

public enum OperationState {
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED,
	FAILED,
	CANCELLED,
	SUSPENDED
}
