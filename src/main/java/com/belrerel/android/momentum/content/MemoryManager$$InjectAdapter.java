/*
 * Supplies MemoryManager instances to a Dagger object graph. Unlike plain field injection, the
 * SignalFactory is a constructor argument. For that reason getDependencies lists it in
 * getBindings, while the device and thread utilities go into injectBindings. attach must run
 * before get, which builds the instance with the factory and then assigns the two fields through
 * injectMembers.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing known dependencies of MemoryManager
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements Provider<MemoryManager>, MembersInjector<MemoryManager>
{
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<SignalFactory> _signalFactory;

	/**
	 * Constructs a new binding for MemoryManager
	 */
	public MemoryManager$$InjectAdapter()
	{
		// The true flag makes this a singleton binding, matching the @Singleton on MemoryManager.
		super("com.belrerel.android.momentum.content.MemoryManager", "members/com.belrerel.android.momentum.content.MemoryManager", true, MemoryManager.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// The factory is requested first because get needs it before the constructed object
		// exists.
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", MemoryManager.class);
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", MemoryManager.class);
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", MemoryManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		getBindings.add(_signalFactory);
		injectBindings.add(_deviceUtils);
		injectBindings.add(_threadUtils);
	}

	@Override
	public MemoryManager get()
	{
		// The constructor runs first, and the field values from the adapter are written only after
		// it returns.
		MemoryManager result = new MemoryManager(_signalFactory.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MemoryManager object)
	{
		// These direct writes need MemoryManager's injected fields to stay package-visible.
		object._deviceUtils = _deviceUtils.get();
		object._threadUtils = _threadUtils.get();
	}
}
