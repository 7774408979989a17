/*
 * Injects the single BackgroundExecutor field of ParallelActionTask from the Dagger 1 graph.
 * attach resolves the binding by type name, getDependencies reports it for linking, and
 * injectMembers assigns its value to the task. attach has to come first.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from an application's dependencies to the fields annotated with
 * {@code @Inject} on a {@link Object}.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The null provide key means this binding never creates ParallelActionTask instances; it only
    // injects objects constructed elsewhere.
    super(null, "members/com.belrerel.android.momentum.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    // The string key must match the fully qualified name of the bound type, otherwise the linker
    // cannot find it.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is listed as a members dependency so the linker resolves it before injectMembers is
    // called.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Without this assignment, ParallelActionTask.runActions would have no executor to submit work
    // to.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
