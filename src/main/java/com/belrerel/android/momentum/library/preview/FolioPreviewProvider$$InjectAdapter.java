/*
 * Dagger binding that builds FolioPreviewProvider: attach asks the linker for bindings of the
 * three constructor arguments, getDependencies reports them to the graph, and get constructs an
 * instance from their current values. attach must run before get, because the binding fields stay
 * null until then.
 */
package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag (true here) and the class
    // used as the requester.
    super("com.belrerel.android.momentum.library.preview.FolioPreviewProvider", "members/com.belrerel.android.momentum.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.belrerel.android.momentum.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into getBindings because they are constructor arguments; nothing goes into
    // injectMembersBindings, since FolioPreviewProvider has no @Inject fields.
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
