/*
 * A Dagger binding that fills the injected WebViewUtils field of EntitlementBannerView. attach
 * asks the linker for the WebViewUtils binding, getDependencies reports that binding as a
 * members-injection dependency, and injectMembers copies the binding's instance into the view's
 * field. attach has to run before injectMembers, because until then the field binding is null.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * EntitlementBannerViewInjectAdapter is an adapter for EntitlementBannerView.
 *
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
    private Binding<WebViewUtils> _webViewUtils;

    public EntitlementBannerView$$InjectAdapter() {
        // A null provide key means this binding only injects members into an existing view and
        // never constructs one. The false flag marks it as not a singleton.
        super(null, "members/com.belrerel.android.momentum.library.EntitlementBannerView", false, EntitlementBannerView.class);
    }

    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.belrerel.android.momentum.web.WebViewUtils", EntitlementBannerView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
    }

    @Override
    public void injectMembers(EntitlementBannerView object) {
        object._webViewUtils = _webViewUtils.get();
    }
}
