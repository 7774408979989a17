/*
 * Dagger members-injection binding that fills TocListView's three injected fields: the view model,
 * the navigation controller and the folio view utilities. The linker calls attach first to resolve
 * each binding by its fully qualified type name. getDependencies then reports all three as
 * members-injection dependencies. injectMembers writes each provided instance straight into the
 * view's package-private fields, so calling it before attach would leave the bindings null.
 */
package com.belrerel.android.momentum.folioview.toc;

import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for destinations of @Inject annotations.
 *
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
    private Binding<FolioViewModel> _viewModel;
    private Binding<NavigationController> _navController;
	private Binding<FolioViewUtils> _folioViewUtils;

    public TocListView$$InjectAdapter() {
        super(null, "members/com.belrerel.android.momentum.folioview.toc.TocListView", false, com.belrerel.android.momentum.folioview.toc.TocListView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Passing TocListView.class as the requester lets the linker report which class needed a
        // missing binding.
        _viewModel = (Binding<FolioViewModel>)linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", com.belrerel.android.momentum.folioview.toc.TocListView.class);
        _navController = (Binding<NavigationController>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.NavigationController", com.belrerel.android.momentum.folioview.toc.TocListView.class);
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", com.belrerel.android.momentum.folioview.toc.TocListView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The first set is left empty because no constructor dependencies exist for this binding.
        injectMembersBindings.add(_viewModel);
        injectMembersBindings.add(_navController);
		injectMembersBindings.add(_folioViewUtils);
    }

    @Override
    public void injectMembers(TocListView tocListView) {
        // TocListView's constructor reads _viewModel right after injection, so this assignment
        // must succeed before the folio lookup.
        tocListView._viewModel = _viewModel.get();
        tocListView._navController = _navController.get();
		tocListView._folioViewUtils = _folioViewUtils.get();
    }
}
