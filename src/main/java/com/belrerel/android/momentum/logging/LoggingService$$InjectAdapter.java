package com.belrerel.android.momentum.logging;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LoggingService >} implementation which satisfies Dagger's infrastructure requirements
 * including: Injecting Members, Providing Dependencies, and Linking Dependencies.
 * 
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements
		MembersInjector<LoggingService>, Provider<LoggingService>
{
	private Binding<SettingsService>		_settingsService;
	private Binding<DeviceUtils>			_deviceUtils;
	private Binding<HttpUtils>				_httpUtils;
	private Binding<BackgroundExecutor>	_backgroundExecutor;

	/**
	 * Constructs a new {@code LoggingService $$InjectAdapter} instance.
	 */
	public LoggingService$$InjectAdapter()
	{
		// true marks the binding as a singleton, matching @Singleton, so the graph keeps one
		// instance.
		super("com.belrerel.android.momentum.logging.LoggingService", "members/com.belrerel.android.momentum.logging.LoggingService",
				true, LoggingService .class);
	}

	/**
	 * Links Dependencies
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each dependency is requested by its fully qualified class name. LoggingService is passed
		// as the type that requires it.
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.belrerel.android.momentum.configuration.SettingsService", LoggingService .class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils",
				LoggingService .class);
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.HttpUtils",
				LoggingService .class);
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", LoggingService .class);
	}

	/**
	 * Collects dependencies
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All dependencies are fields, so they belong in the members set. The constructor takes
		// none.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_backgroundExecutor);
	}

	/**
	 * Provides a new instance of {@code LoggingService} and assigns all fields which were linked via dependency injection graph.
	 */
	@Override
	public LoggingService get()
	{
		// The @Inject constructor has no parameters. The fields stay null until injectMembers runs
		// on the next line.
		LoggingService result = new LoggingService();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects each field on the {@code LoggingService } class which were annotated with @Inject and also injects each field from base classes, if any.
	 */
	@Override
	public void injectMembers(LoggingService object)
	{
		// The fields are package-private, which lets this adapter assign them directly.
		object._settingsService = _settingsService.get();
		object._deviceUtils = _deviceUtils.get();
		object._httpUtils = _httpUtils.get();
		object._backgroundExecutor = _backgroundExecutor.get();
	}

}
