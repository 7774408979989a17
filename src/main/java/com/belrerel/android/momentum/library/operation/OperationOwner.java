/*
 * Contract for objects that track operations: register one, report its completion.
 */
package com.belrerel.android.momentum.library.operation;

public interface OperationOwner {
	public void registerOperation(Operation<?> operation);
	public void operationComplete(Operation<?> operation);
}
