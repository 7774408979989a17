/*
 * Lets Dagger build and inject the singleton ModelObjectCache. attach resolves the ObjectGraph
 * binding and the ReferenceObjectCache members binding. get calls the no-argument constructor and
 * then injectMembers. attach must run first, because the binding fields stay null until then.
 */
package com.belrerel.android.momentum.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.persistence.ModelObjectCache}
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
    implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ReferenceObjectCache> supertype;
  private Binding<ObjectGraph> applicationGraph;

  /**
   * The true argument makes this a singleton binding, so all DAOs given this cache share one
   * instance.
   */
  public ModelObjectCache$$InjectAdapter() {
    super("com.belrerel.android.momentum.persistence.ModelObjectCache", "members/com.belrerel.android.momentum.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The cache receives the whole object graph so that put can later inject objects it has
    // loaded.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member dependencies because the constructor takes no arguments.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // applicationGraph must be set before put handles a PostConstruct object, because put injects
    // that object through it.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
