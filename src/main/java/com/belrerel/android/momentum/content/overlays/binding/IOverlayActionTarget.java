/*
 * Lets an object carry out an overlay action raised by a binding event, and end it through the
 * delegate's done or cancel calls.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
	interface ExecutionDelegate {
		void done();

		void cancel();
	}

	void executeAction(OverlayAction action, ExecutionDelegate delegate,
			OnEventOverlayBinding.Type eventType);
}
