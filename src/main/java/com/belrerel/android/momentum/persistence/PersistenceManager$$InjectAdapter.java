/*
 * Lets Dagger build and inject the singleton PersistenceManager. attach resolves the cache and
 * helper bindings, and get calls the empty constructor and then fills both fields through
 * injectMembers. attach must run before get, because the binding fields are null until it does.
 */
package com.belrerel.android.momentum.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.persistence.PersistenceManager}
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
    implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    // The true argument makes this a singleton binding, matching @Singleton on the class.
    super("com.belrerel.android.momentum.persistence.PersistenceManager", "members/com.belrerel.android.momentum.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.belrerel.android.momentum.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.belrerel.android.momentum.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member dependencies because the constructor takes no arguments.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // No superclass binding is injected here, unlike the other adapters, because
    // PersistenceManager extends Object directly.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
