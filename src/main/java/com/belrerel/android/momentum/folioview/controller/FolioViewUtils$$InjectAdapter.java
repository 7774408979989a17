package com.belrerel.android.momentum.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding} and {@code Provider} for the
 * {@code com.belrerel.android.momentum.folioview.controller.FolioViewUtils}
 * class.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> 
{
	/**
	 * Creates a singleton binding for {@link FolioViewUtils}.
	 */
	public FolioViewUtils$$InjectAdapter() 
	{
		// The final true marks the binding as a singleton, which matches the @Singleton annotation
		// on the class.
		super("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", "members/com.belrerel.android.momentum.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);

	}

	/**
	 * Returns a new {@link FolioViewUtils}.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public FolioViewUtils get() 
	{
		// No per-instance fields are injected here; the static DeviceUtils is set separately.
		return new FolioViewUtils();
	}
}
