/*
 * Dagger binding that performs member injection for WebOverlayView: attach resolves bindings for
 * ContentLifecycleDelegateFactory and for the members of DpsAbstractWebView, getDependencies
 * reports both to the graph, and injectMembers writes the factory field and then hands the object
 * to the supertype binding. attach must run before injectMembers, since both binding fields stay
 * null until then.
 */
package com.belrerel.android.momentum.content.overlays.web;

import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing {@link com.belrerel.android.momentum.content.overlays.web.WebOverlayView}'s member injections.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
	
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory; 
	private Binding<DpsAbstractWebView> supertype;

	public WebOverlayView$$InjectAdapter() {
		// The null provide key and false singleton flag make this a members-only binding, so it
		// injects existing instances and never constructs one.
		super(null, "members/com.belrerel.android.momentum.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
	}
	
	/**
	 * Used internally to link bindings/providers together at run time
	 */
	@SuppressWarnings("unchecked")
	@Override 
	public void attach(Linker linker) {
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
		// The supertype is requested by its members key so that inherited injectable fields are
		// filled as well; the trailing flags mark it as not needing injections of its own and as a
		// library binding.
		supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.belrerel.android.momentum.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
	}

	/**
	 * Returns the binding's member dependencies
	 */				
	@Override 
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    injectMembersBindings.add(_contentLifecycleDelegateFactory);
	    injectMembersBindings.add(supertype);
	}
	
	/**
	 * Injects any members annotated with inject
	 */
	@Override 
	public void injectMembers(WebOverlayView object) {
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		supertype.injectMembers(object);
	}		
	
}
