/*
 * A Dagger binding that fills the two injected fields of HtmlLibraryView, WebViewUtils and
 * ExternalIntentHandler. attach requests both bindings from the linker, getDependencies reports
 * both as members-injection dependencies, and injectMembers copies their instances into the view.
 * Because attach sets the bindings, it must run before injectMembers.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * HtmlLibraryViewInjectAdapter is an adapter for HtmlLibraryView.
 *
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public HtmlLibraryView$$InjectAdapter() {
        // A null provide key makes this a members-only binding: it injects an existing view but
        // never creates one.
        super(null, "members/com.belrerel.android.momentum.library.HtmlLibraryView", false, HtmlLibraryView.class);
    }

    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.belrerel.android.momentum.web.WebViewUtils", HtmlLibraryView.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", HtmlLibraryView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public void injectMembers(HtmlLibraryView object) {
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}
