/*
 * Fills the six @Inject fields of OpenLinkActionTask from the Dagger 1 object graph. attach looks
 * up one binding per dependency by its fully qualified type name. getDependencies reports those
 * bindings to the linker as members-injection dependencies. injectMembers then assigns each
 * binding's value to the matching field. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from an application's dependencies to the fields annotated with
 * {@code @Inject} on a {@link Object}.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key plus a "members/" key means this binding only fills fields of an object
    // that already exists and never constructs one; false marks it as not a singleton.
    super(null, "members/com.belrerel.android.momentum.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    // Passing OpenLinkActionTask as the requester lets the linker say who asked if a binding
    // cannot be resolved; the cast is unchecked and relies on the key naming the same type.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled, because nothing here is passed through a constructor;
    // getBindings stays untouched.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Each get() returns whatever the bound provider yields, so whether instances are shared
    // depends on how each dependency is scoped in the graph.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
