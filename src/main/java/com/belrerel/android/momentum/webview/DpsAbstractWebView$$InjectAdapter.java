/*
 * Injects six dependencies into the fields of a DpsAbstractWebView through Dagger's Binding and
 * MembersInjector contract. attach runs first and asks the Linker for one binding per dependency.
 * getDependencies then reports those bindings. injectMembers copies each binding's value into the
 * matching field of the given view.
 */
package com.belrerel.android.momentum.webview;

import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link DpsAbstractWebView}.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  /**
   * There is one binding per injected field, and each stays null until attach runs.
   */
  private Binding<SignalFactory> _signalFactory;

  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  private Binding<FolioViewGestureListener> _centralGestureListener;

  private Binding<BackgroundExecutor> _backgroundExecutor;

  private Binding<NetworkUtils> _networkUtils;

  private Binding<WebViewUtils> _webViewUtils;

  public DpsAbstractWebView$$InjectAdapter() {
    // With a null provide key this binding only fills members of an existing view; false means it
    // is not a singleton.
    super(null, "members/com.belrerel.android.momentum.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, so it must match the key that
    // dependency is bound under.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>)linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.belrerel.android.momentum.web.WebViewUtils", DpsAbstractWebView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six dependencies are members-injection dependencies, and getBindings stays untouched.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(DpsAbstractWebView object) {
    // The view's constructor injects before calling initViews, which reads _webViewUtils. Each get
    // here depends on attach having run, or the binding field is still null.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
