/*
 * Wires FolioActivity into a Dagger 1 object graph by key strings. attach asks the Linker for one
 * binding per injected field, plus a members binding for the DpsActivity supertype.
 * getDependencies reports those same bindings back to the graph. injectMembers pulls a value from
 * each binding and assigns it to the matching package-private field of FolioActivity, then passes
 * the object on to the supertype binding. The binding fields stay null until attach has run, so
 * get and injectMembers depend on the linker attaching this binding first.
 */
package com.belrerel.android.momentum.folioview;

import com.belrerel.android.momentum.content.ContentFactory;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.controller.ViewControllerFactory;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.DpsActivity;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding binding} of {@link FolioActivity} to its members.
 * This type provides a {@link #get() provider} for this type, so it can be provided for injection as a {@code Foo} instead of a {@code Provider<Foo>}.
 * In addition, dependencies are provided so instances can be {@linkplain #injectMembers(FolioActivity) members-injected}.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  /**
   * Each field holds the binding the Linker returned for the key of the same type. The fields stay
   * null until attach runs and are read on every injectMembers call. The nineteen types requested
   * in attach, reported in getDependencies and assigned in injectMembers must therefore stay the
   * same set.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Binding that fills the fields declared on DpsActivity; in this class it is used only through
   * injectMembers, never to provide an instance.
   */
  private Binding<DpsActivity> supertype;

  /**
   * Passes the provide key (the class name), the members key (the same name with a "members/"
   * prefix), false so the graph does not treat FolioActivity as a singleton, and the class that
   * requires the binding.
   */
  public FolioActivity$$InjectAdapter() {
    super("com.belrerel.android.momentum.folioview.FolioActivity", "members/com.belrerel.android.momentum.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the dependency's type, and FolioActivity.class is
    // passed as the requester so a missing binding can be traced back to it; renaming or moving a
    // dependency type means changing its key string here.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.belrerel.android.momentum.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.belrerel.android.momentum.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.belrerel.android.momentum.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.belrerel.android.momentum.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The "members/" key asks for the binding that injects DpsActivity's own fields rather than
    // one that provides a DpsActivity instance; only this supertype request passes the extra
    // arguments.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.belrerel.android.momentum.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Used internally gather all dependencies of the given {@code binding}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the provision set, because
    // FolioActivity receives all of them as fields rather than as constructor arguments; the
    // supertype is added too so its dependencies are checked along with this class's.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@code FolioActivity}.
   * @return a fully-injected instance of {@code FolioActivity}
   */
  @Override
  public FolioActivity get() {
    // No constructor arguments are needed because every dependency arrives through a field,
    // including the supertype's, which injectMembers fills at its end.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated members of the given {@code object}.
   * @param object an instance of {@code FolioActivity}
   */
  @Override
  public void injectMembers(FolioActivity object) {
    // Each get call asks the binding for a value at this moment, so whether the activity shares an
    // instance with other injection targets depends on how that binding is set up in the graph.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // Runs after the subclass fields so DpsActivity's own injected fields are filled as well;
    // without it only the fields declared on FolioActivity would be set.
    supertype.injectMembers(object);
  }

}
