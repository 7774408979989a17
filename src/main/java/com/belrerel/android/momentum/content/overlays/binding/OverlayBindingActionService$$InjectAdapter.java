/*
 * Supplies Dagger with OverlayBindingActionService instances. In attach the linker resolves the
 * executor and lifecycle-service bindings, and getDependencies reports them so the graph can be
 * checked. get builds the service from the executor, then fills its lifecycle-service field
 * through injectMembers. attach must run before get or injectMembers, since both bindings stay
 * null until then.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the service's @Singleton
    // annotation, so the graph keeps one instance.
    super("com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService", "members/com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  @Override
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.belrerel.android.momentum.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    // The executor is recorded as a construction dependency and the lifecycle service as a member
    // dependency, matching how get and injectMembers use them.
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  @Override
  public OverlayBindingActionService get() {
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    // Field injection can only happen once an instance exists, so it follows construction.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }
}
