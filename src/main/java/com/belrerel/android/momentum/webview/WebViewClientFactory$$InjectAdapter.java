/*
 * Lets Dagger build the factory with its no-argument constructor. With no injected fields it needs
 * no attach or dependency step, and IS_SINGLETON makes the graph reuse one instance.
 */
package com.belrerel.android.momentum.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Please do not modify.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    super("com.belrerel.android.momentum.webview.WebViewClientFactory", "members/com.belrerel.android.momentum.webview.WebViewClientFactory", IS_SINGLETON, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    return new WebViewClientFactory();
  }
}
