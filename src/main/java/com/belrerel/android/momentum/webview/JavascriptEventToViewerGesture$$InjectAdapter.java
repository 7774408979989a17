package com.belrerel.android.momentum.webview;

import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using dagger-compiler.  Please do not modify.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The provider key is null because this class is only members-injected. Its constructor needs
    // a web view.
    super(null, "members/com.belrerel.android.momentum.webview.JavascriptEventToViewerGesture", NOT_SINGLETON, JavascriptEventToViewerGesture.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looked up by the detector's fully qualified class name, which must match its binding key.
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // This runs from the constructor's inject(this), before _webView is assigned.
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
