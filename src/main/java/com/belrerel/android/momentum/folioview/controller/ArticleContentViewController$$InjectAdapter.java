/*
 * Fills the seven injected fields of an ArticleContentViewController through Dagger's Binding API.
 * The linker first calls attach, which looks up one binding per collaborator by its fully
 * qualified type name. getDependencies then reports those bindings so the graph can link them, and
 * injectMembers copies each binding's current instance into the controller's package-private
 * fields. attach must run before the other two methods, because every binding field stays null
 * until it does.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.content.ContentFactory;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.overlays.OverlayFactory;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject dependencies into ArticleContentViewController objects.
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController> implements
	MembersInjector<ArticleContentViewController> {
	private Binding<ViewFactory>				_viewFactory;
	private Binding<ContentFactory>				_contentFactory;
	private Binding<OverlayFactory>				_overlayFactory;
	private Binding<FolioViewUtils>				_folioViewUtils;
	private Binding<AnalyticsFolioController>	_analyticsFolioController;
	private Binding<MemoryManager>				_memoryManager;
	private Binding<ThreadUtils>				_threadUtils;

	@SuppressWarnings("unchecked")
	public ArticleContentViewController$$InjectAdapter(){
		// The null provide key and the false singleton flag mean this binding only injects fields
		// into existing controllers; it neither provides nor caches an instance.
		super(null, "members/com.belrerel.android.momentum.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
	}
	
	@Override
	public void attach(Linker linker) {
		// Each request names the controller class as the one requiring the binding, and each key
		// is the full class name of the field's type.
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.belrerel.android.momentum.utils.factories.ViewFactory", ArticleContentViewController.class);
		_contentFactory = (Binding<ContentFactory>)linker.requestBinding("com.belrerel.android.momentum.content.ContentFactory", ArticleContentViewController.class);
		_overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.belrerel.android.momentum.content.overlays.OverlayFactory", ArticleContentViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
		_analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding("com.belrerel.android.momentum.analytics.AnalyticsFolioController", ArticleContentViewController.class);
		_memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.belrerel.android.momentum.content.MemoryManager", ArticleContentViewController.class);
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All seven bindings are reported only as members-injection dependencies, and getBindings
		// is left empty, because this binding never constructs the controller.
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_contentFactory);
		injectMembersBindings.add(_overlayFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_analyticsFolioController);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
	}
	
	@Override
	public void injectMembers(ArticleContentViewController object) {
		// Each get() returns whatever instance the linked binding supplies now; the target fields
		// are package-private so this class can assign them directly.
		object._viewFactory = _viewFactory.get();
		object._contentFactory = _contentFactory.get();
		object._overlayFactory = _overlayFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._analyticsFolioController = _analyticsFolioController.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
	}
}
