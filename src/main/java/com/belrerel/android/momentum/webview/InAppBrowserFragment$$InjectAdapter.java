/*
 * Lets Dagger's object graph build and fill an InAppBrowserFragment. attach looks up, by key
 * string, the bindings for the three fields, and getDependencies reports them as member-injection
 * dependencies. injectMembers copies each binding's current value into the fragment's
 * package-visible fields. get constructs a fragment with its no-argument constructor and then runs
 * injectMembers on it. attach has to run before get or injectMembers, because until then the three
 * binding fields are null.
 */
package com.belrerel.android.momentum.webview;

import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Please do not modify.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment> {
  /**
   * Each binding is filled by attach and read on every injectMembers call. None of them is set in
   * the constructor.
   */
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The first key lets the graph provide whole fragments, while the members key covers injection
    // into an existing one. NOT_SINGLETON means each get call builds a new fragment.
    super("com.belrerel.android.momentum.webview.InAppBrowserFragment", "members/com.belrerel.android.momentum.webview.InAppBrowserFragment", NOT_SINGLETON, InAppBrowserFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.belrerel.android.momentum.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.belrerel.android.momentum.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }
}
