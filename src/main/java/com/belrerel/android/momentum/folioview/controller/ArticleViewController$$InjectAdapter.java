/*
 * Wires the six injected fields of ArticleViewController through Dagger's linker. attach looks up
 * one binding per dependency by its class-name key, getDependencies reports those bindings so the
 * graph can link them, and injectMembers copies each binding's get() result into the matching
 * package-private field of the target. attach has to run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code ArticleViewController} which uses field injection.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
   /**
    * Each field holds the linked binding for the controller field of the same name and is filled
    * only by attach.
    */
   private Binding<ViewControllerFactory> _controllerFactory;
   private Binding<ViewFactory> _viewFactory;
   private Binding<FolioViewUtils> _folioViewUtils;
   private Binding<ThreadUtils> _threadUtils;
   private Binding<MemoryManager> _memoryManager;
   private Binding<NavigationController> _navController;

  // No-arg constructor.
  public ArticleViewController$$InjectAdapter() {
    // The key starts with "members/" and no provide key is given, so this binding only injects
    // fields into an existing instance and does not construct one; false marks it as not a
    // singleton.
    super(null, "members/com.belrerel.android.momentum.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  /**
   * Initialize this binding with field data.
   */
  @Override public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // ArticleViewController as the class that requires it.
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.belrerel.android.momentum.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.belrerel.android.momentum.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.NavigationController", ArticleViewController.class);
  }

  /**
   * Registers any needed dependencies to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members-injection set, because they are consumed by
    // injectMembers rather than by a constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  /**
   * Injects any member fields annotated with this binding's corresponding {@code Key}.
   */
  @Override public void injectMembers(ArticleViewController object) {
    // Package-private fields on the controller are what let this adapter assign them directly.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }
}
