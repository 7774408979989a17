/*
 * Injects ContentImpl's five service fields through Dagger's runtime linker. attach looks up one
 * binding per service by its type-name key, getDependencies reports those bindings to the graph,
 * and injectMembers copies each binding's current instance into the matching field of a
 * ContentImpl. attach has to run before injectMembers, since the binding fields stay null until
 * then and calling get on them would throw a NullPointerException.
 */
package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Manages injections on instances of {@link ContentImpl}.
 */
@SuppressWarnings("rawtypes")
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FileUtils> _fileUtils;
	private Binding<StorageUtils> _storageUtils;

	public ContentImpl$$InjectAdapter() {
		// No provide key is passed, only a members key, so this binding fills the fields of an
		// existing ContentImpl rather than creating one, and the false flag means it is not a
		// singleton.
		super(null, "members/com.belrerel.android.momentum.model.ContentImpl", false, ContentImpl.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach(Linker linker) {
		// Each string key must exactly match the fully qualified name of the bound type, or the
		// lookup fails.
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", ContentImpl.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", ContentImpl.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", ContentImpl.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", ContentImpl.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", ContentImpl.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectables) {
		injectables.add(_persistenceManager);
		injectables.add(_signalFactory);
		injectables.add(_executor);
		injectables.add(_fileUtils);
		injectables.add(_storageUtils);
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(ContentImpl object) {
		// These fields have no access modifier in ContentImpl, so this adapter has to stay in the
		// same package. Injection must also happen before ContentImpl.postConstruct, which calls
		// _signalFactory.
		object._persistenceManager = _persistenceManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._fileUtils = _fileUtils.get();
		object._storageUtils = _storageUtils.get();
	}

}
