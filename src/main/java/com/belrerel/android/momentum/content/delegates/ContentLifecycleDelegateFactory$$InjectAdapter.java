/*
 * Supplies ContentLifecycleDelegateFactory instances to Dagger: get builds each one with the
 * no-argument constructor, and the true flag marks the binding singleton, matching the factory's
 * @Singleton annotation.
 */
package com.belrerel.android.momentum.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * InjectAdapter via Annotation Processor
 * 
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
implements Provider<ContentLifecycleDelegateFactory> {
    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        super("com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory", "members/com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
    }
	@Override
    public ContentLifecycleDelegateFactory get() {
        // No dependencies are resolved here because the factory's constructor takes no arguments.
        return new ContentLifecycleDelegateFactory();
	}
}
