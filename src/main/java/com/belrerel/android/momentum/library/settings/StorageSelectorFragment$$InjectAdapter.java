package com.belrerel.android.momentum.library.settings;

import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageSelectorFragment >} implementation which satisfies Dagger's infrastructure requirements
 * including: Injecting Members, Providing Dependencies, and Linking Dependencies.
 * 
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements
		MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment>
{
	private Binding<BackgroundExecutor>	_executor;
	private Binding<StorageUtils>		_storageUtils;
	private Binding<FileUtils>			_fileUtils;
	private Binding<PreferencesService>	_preferencesService;

	/**
	 * Constructs a new {@code StorageSelectorFragment $$InjectAdapter} instance.
	 */
	public StorageSelectorFragment$$InjectAdapter()
	{
		// The first key names the type and the second its members. false means not a singleton, so
		// each get() builds a new fragment.
		super("com.belrerel.android.momentum.library.settings.StorageSelectorFragment", "members/com.belrerel.android.momentum.library.settings.StorageSelectorFragment", false,
				StorageSelectorFragment .class);
	}

	/**
	 * Links Dependencies
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each dependency is looked up by its fully qualified class name. The key must match the
		// bound type's key or linking fails.
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", StorageSelectorFragment .class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", StorageSelectorFragment .class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", StorageSelectorFragment .class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", StorageSelectorFragment .class);
	}

	/**
	 * Collects dependencies
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All four are field dependencies, so they go into the members set. getBindings stays
		// empty because the constructor takes no arguments.
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_preferencesService);
	}

	/**
	 * Provides a new instance of {@code StorageSelectorFragment} and assigns all fields which were linked via dependency injection graph.
	 */
	@Override
	public StorageSelectorFragment  get()
	{
		// The fragment's constructor already injects itself through the application graph, so
		// injectMembers sets the same fields a second time.
		StorageSelectorFragment result = new StorageSelectorFragment ();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects each field on the {@code StorageSelectorFragment } class which were annotated with @Inject and also injects each field from base classes, if any.
	 */
	@Override
	public void injectMembers(StorageSelectorFragment  object)
	{
		// The fields are package-private, which lets this class in the same package assign them
		// directly.
		object._executor = _executor.get();
		object._storageUtils = _storageUtils.get();
		object._fileUtils = _fileUtils.get();
		object._preferencesService = _preferencesService.get();
	}

}
