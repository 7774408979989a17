/*
 * Extends an overlay view with binding support: it publishes property changes (view, name, value)
 * and events (view, event type) through signals, lets an OverlayBindingActionService register or
 * unregister its child views, and applies match bindings, with or without the instant flag.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.foliomodel.MatchOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {
	final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}

	final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}

	Signal<PropertyChange> getPropertyChangeSignal();

	Signal<Event> getEventSignal();

	void registerChildrenForBinding(OverlayBindingActionService service);

	void unregisterChildrenForBinding(OverlayBindingActionService service);

	void handleMatch(MatchOverlayBinding binding, boolean instant);
}
