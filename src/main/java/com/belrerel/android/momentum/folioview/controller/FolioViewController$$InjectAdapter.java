/*
 * Implements Dagger member injection for FolioViewController: it fills eleven service fields on an
 * existing controller and does not construct the controller itself. attach asks the linker for one
 * binding per field, keyed by the dependency's class name. getDependencies reports those bindings
 * to the graph, and injectMembers copies each binding's current value into the controller's field
 * of the same name. attach must run before the other two methods, because until then every binding
 * field is null.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding<Foo> implements member injection. It converts String keys like
 * "members/java.util.Set<java.lang.String>" to the corresponding Java types.
 * This class's name is the type name plus "$$InjectAdapter".
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController>
    implements MembersInjector<FolioViewController> {
  // Field bindings.
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The provide key is null because this adapter only supplies the "members/" key and never
    // provides a FolioViewController instance. The false flag marks the binding as not a
    // singleton.
    super(null, "members/com.belrerel.android.momentum.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Binding the "injectedField" using its binding key. This will
    // cause it to inject with the result of Provider<...>.get()
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding(
        ViewFactory.class.getName(), FolioViewController.class);
    // Each request uses only the plain class name as the key, with no qualifier, and names
    // FolioViewController as the type that needs the binding.
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding(
        ViewControllerFactory.class.getName(), FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
        FolioViewUtils.class.getName(), FolioViewController.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding(
        SettingsService.class.getName(), FolioViewController.class);
    _navController = (Binding<NavigationController>)linker.requestBinding(
        NavigationController.class.getName(), FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding(
        AnalyticsFolioController.class.getName(), FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding(
        ActivityLifecycleService.class.getName(), FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding(
        MemoryManager.class.getName(), FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
        ThreadUtils.class.getName(), FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding(
        FolioViewModel.class.getName(), FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding(
        MediaPlaybackManager.class.getName(), FolioViewController.class);
  }

  /**
   * Provides the sub-graph of this type.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is added to the members-injection set, and getBindings is left empty. This
    // matches the null provide key: the controller is built by its own constructor, so its
    // dependencies are needed only for field injection.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Injects any member fields on the given object.
   */
  @Override public void injectMembers(FolioViewController object) {
    // The controller's constructor calls this through the application graph before it uses
    // _viewFactory, _settingsService and the other services to build its views. Those fields must
    // therefore all be set once this method returns. The fields are package-private, which lets
    // this adapter in the same package write them directly. Each get() returns whatever its
    // binding yields, so whether a service is shared or newly created depends on that service's
    // own binding.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
