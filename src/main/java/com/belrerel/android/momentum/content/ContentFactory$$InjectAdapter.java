/*
 * Wires ContentFactory into a Dagger object graph: it looks up a binding for each of the seven
 * injected field types, reports them as dependencies, and on request builds a ContentFactory and
 * fills its fields from those bindings. The linker must call attach before get or injectMembers,
 * because until then every binding field is null and injectMembers would throw a
 * NullPointerException.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
    implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each binding field matches the ContentFactory field of the same name; attach sets them, and
   * getDependencies and injectMembers read them.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; true marks the
    // binding as a singleton, matching @Singleton on ContentFactory, and ContentFactory.class is
    // recorded as the class that requires it.
    super("com.belrerel.android.momentum.content.ContentFactory", "members/com.belrerel.android.momentum.content.ContentFactory", true, ContentFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and ContentFactory.class identifies the dependent
    // class for the linker when it resolves the key.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.belrerel.android.momentum.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.belrerel.android.momentum.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.belrerel.android.momentum.utils.ActivityLifecycleService", ContentFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into injectMembersBindings and none into getBindings, because the
    // values reach ContentFactory through field assignment rather than through constructor
    // arguments.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  @Override
  public ContentFactory get() {
    // The no-argument constructor runs first and the fields are filled afterwards, so the object
    // has no collaborators until injectMembers returns.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    // These assignments compile only because ContentFactory's fields are package-private and this
    // adapter sits in the same package; no field depends on another, so their order does not
    // matter.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
