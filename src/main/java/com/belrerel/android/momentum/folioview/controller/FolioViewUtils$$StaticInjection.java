/*
 * Fills the static DeviceUtils field of FolioViewUtils through Dagger's linker: attach looks up
 * the DeviceUtils binding for that class, and inject then copies its instance into the static
 * field.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of the {@code
 * com.belrerel.android.momentum.folioview.controller.FolioViewUtils} class.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection 
{
	private Binding<DeviceUtils> _deviceUtils;

	/**
	 * {@inheritDoc}
	 */
	@Override 
	public void attach(Linker linker)
	{
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", FolioViewUtils.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void inject() 
	{
		// Needs attach to have run first; until then _deviceUtils is null and this line throws a
		// NullPointerException.
		FolioViewUtils._deviceUtils = _deviceUtils.get();
	}
}
