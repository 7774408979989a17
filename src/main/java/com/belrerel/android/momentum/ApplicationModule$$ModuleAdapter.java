/*
 * Registers ApplicationModule's provider methods with the Dagger 1 object graph, using one Binding
 * subclass for each provided type. The adapter constructor gives Dagger three things: the classes
 * that may be injected, the classes whose static fields are injected, and the module flags.
 * getBindings then maps each provided type's fully qualified name to an adapter. Every adapter's
 * get() forwards to the matching method on the shared module instance. Adapters whose provider
 * methods take arguments resolve those argument bindings in attach(Linker) and report them from
 * getDependencies, so the linker has to attach them before get() is called.
 */
package com.belrerel.android.momentum;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.overlays.AnimatorSetFactory;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.BaseSectionDownload;
import com.belrerel.android.momentum.library.operation.DownloadManager;
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.model.Subscription;
import com.belrerel.android.momentum.pdf.MuPdfLibrary;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.belrerel.android.momentum.signal.collection.SignalingArrayList;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for ApplicationModule.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Keys of each class that may receive member injection through this graph. Each key is prefixed
   * with "members/" to keep it apart from the plain provide keys used in getBindings. Dagger 1
   * rejects ObjectGraph.inject and ObjectGraph.get for a type missing from this list. That is why
   * ApplicationOpenHelper, DistributionService and EntitlementService are here: the module calls
   * inject on the helper and get on both services. Nested classes are written with '$', as in the
   * ViewerSdkService and OverlayActionTasks entries. The list names the same classes as the
   * injects array in the module's annotation.
   */
  private static final String[] INJECTS = new String[] {
        "members/com.belrerel.android.momentum.utils.ActivityLifecycleService",
        "members/com.belrerel.android.momentum.utils.AlertUtils",
        "members/com.belrerel.android.momentum.analytics.AnalyticsAppStartCloseMonitor",
        "members/com.belrerel.android.momentum.jsapi.AnalyticsApi",
        "members/com.belrerel.android.momentum.analytics.AnalyticsFolioController",
        "members/com.belrerel.android.momentum.analytics.AnalyticsOverlayTrackingMonitor",
        "members/com.belrerel.android.momentum.persistence.ApplicationOpenHelper",
        "members/com.belrerel.android.momentum.model.Article",
        "members/com.belrerel.android.momentum.folioview.controller.ArticleContentViewController",
        "members/com.belrerel.android.momentum.folioview.view.ArticleInfoView",
        "members/com.belrerel.android.momentum.library.operation.ArticleParse",
        "members/com.belrerel.android.momentum.folioview.controller.ArticleViewController",
        "members/com.belrerel.android.momentum.content.AssetView",
        "members/com.belrerel.android.momentum.auth.AuthenticationFragment",
        "members/com.belrerel.android.momentum.auth.AuthenticationHandler",
        "members/com.belrerel.android.momentum.auth.AuthenticationHandlerFactory",
        "members/com.belrerel.android.momentum.auth.AuthProgressDialogFactory",
        "members/com.belrerel.android.momentum.content.overlays.BackgroundAudioService",
        "members/com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
        "members/com.belrerel.android.momentum.image.BitmapFactory",
        "members/com.belrerel.android.momentum.image.BitmapPool",
        "members/com.belrerel.android.momentum.utils.BitmapUtils",
        "members/com.belrerel.android.momentum.content.overlays.ButtonOverlayView",
        "members/com.belrerel.android.momentum.configuration.SettingsService",
        "members/com.belrerel.android.momentum.content.ContentFactory",
        "members/com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory",
        "members/com.belrerel.android.momentum.folioview.model.ContentViewModel",
        "members/com.belrerel.android.momentum.library.CoverGridView",
        "members/com.belrerel.android.momentum.library.CoverView",
        "members/com.belrerel.android.momentum.content.overlays.CrossfadeOverlayView",
        "members/com.belrerel.android.momentum.content.CrossfadeView",
        "members/com.belrerel.android.momentum.content.overlays.CustomVideoControls",
        "members/com.belrerel.android.momentum.content.overlays.CustomVideoView",
        "members/com.belrerel.android.momentum.jsapi.DeviceApi",
        "members/com.belrerel.android.momentum.jsapi.ConfigurationApi",
        "members/com.belrerel.android.momentum.utils.DeviceUtils",
        "members/com.belrerel.android.momentum.jsapi.DialogApi",
        "members/com.belrerel.android.momentum.entitlement.DirectEntitlementParser",
        "members/com.belrerel.android.momentum.entitlement.DirectEntitlementService",
        "members/com.belrerel.android.momentum.distribution.DistributionService",
        "members/com.belrerel.android.momentum.webview.DpsAbstractWebView",
        "members/com.belrerel.android.momentum.webview.DpsWebViewClient",
        "members/com.belrerel.android.momentum.webview.DpsWebViewGestureListener",
        "members/com.belrerel.android.momentum.webview.DpsWebViewJavascriptInterface",
        "members/com.belrerel.android.momentum.library.EntitlementBannerView",
        "members/com.belrerel.android.momentum.entitlement.EntitlementService",
        "members/com.belrerel.android.momentum.entitlement.EntitlementXmlParser",
        "members/com.belrerel.android.momentum.utils.ExternalIntentHandler",
        "members/com.belrerel.android.momentum.utils.FileUtils",
        "members/com.belrerel.android.momentum.model.Folio",
        "members/com.belrerel.android.momentum.folioview.FolioActivity",
        "members/com.belrerel.android.momentum.library.operation.FolioArchive",
        "members/com.belrerel.android.momentum.utils.FolioDescriptorUtils",
        "members/com.belrerel.android.momentum.model.FolioFactory",
        "members/com.belrerel.android.momentum.jsapi.FolioDataApi",
        "members/com.belrerel.android.momentum.library.operation.FolioDownload",
        "members/com.belrerel.android.momentum.library.FolioOpenController",
        "members/com.belrerel.android.momentum.library.operation.FolioParse",
        "members/com.belrerel.android.momentum.library.preview.FolioPreviewProvider",
        "members/com.belrerel.android.momentum.library.preview.FolioPreviewProviderDependencyFactory",
        "members/com.belrerel.android.momentum.library.operation.FolioPurchase",
        "members/com.belrerel.android.momentum.library.operation.FolioUpdate",
        "members/com.belrerel.android.momentum.folioview.controller.FolioViewController",
        "members/com.belrerel.android.momentum.folioview.model.FolioViewModel",
        "members/com.belrerel.android.momentum.folioview.controller.FolioViewUtils",
        "members/com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader",
        "members/com.belrerel.android.momentum.library.operation.GetFolioInfo",
        "members/com.belrerel.android.momentum.content.overlays.FullscreenCustomVideoControls",
        "members/com.belrerel.android.momentum.content.overlays.FullscreenVideoActivity",
        "members/com.belrerel.android.momentum.HtmlLibraryFragment",
        "members/com.belrerel.android.momentum.library.HtmlLibraryView",
        "members/com.belrerel.android.momentum.content.HtmlAssetView",
        "members/com.belrerel.android.momentum.net.HttpUrlConnectionFactory",
        "members/com.belrerel.android.momentum.utils.HttpUtils",
        "members/com.belrerel.android.momentum.content.overlays.ImageOverlayView",
        "members/com.belrerel.android.momentum.content.overlays.ImagePanOverlayView",
        "members/com.belrerel.android.momentum.content.overlays.ImageSequenceOverlayView",
        "members/com.belrerel.android.momentum.webview.JavascriptEventToViewerGesture",
        "members/com.belrerel.android.momentum.jsapi.JsApiMediator",
        "members/com.belrerel.android.momentum.utils.JsonUtils",
        "members/com.belrerel.android.momentum.LibraryActivity",
        "members/com.belrerel.android.momentum.jsapi.LibraryApi",
        "members/com.belrerel.android.momentum.jsapi.LibraryApiMediator",
        "members/com.belrerel.android.momentum.library.model.LibraryModel",
        "members/com.belrerel.android.momentum.library.operation.LibraryUpdate",
        "members/com.belrerel.android.momentum.library.model.LibraryViewModel",
        "members/com.belrerel.android.momentum.library.operation.LoadPreview",
        "members/com.belrerel.android.momentum.logging.LoggingService",
        "members/com.belrerel.android.momentum.content.MediaPlaybackManager",
        "members/com.belrerel.android.momentum.utils.MediaUtils",
        "members/com.belrerel.android.momentum.content.MemoryManager",
        "members/com.belrerel.android.momentum.persistence.ModelObjectCache",
        "members/com.belrerel.android.momentum.content.overlays.MultiStateOverlayView",
        "members/com.belrerel.android.momentum.NativeLibraryFragment",
        "members/com.belrerel.android.momentum.folioview.controller.NavigationController",
        "members/com.belrerel.android.momentum.utils.NetworkUtils",
        "members/com.belrerel.android.momentum.utils.NotificationHelper",
        "members/com.belrerel.android.momentum.analytics.OmnitureTracker",
        "members/com.belrerel.android.momentum.library.operation.OperationFactory",
        "members/com.belrerel.android.momentum.library.operation.OperationManager",
        "members/com.belrerel.android.momentum.model.OtherFolioPart",
        "members/com.belrerel.android.momentum.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
        "members/com.belrerel.android.momentum.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
        "members/com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService",
        "members/com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker",
        "members/com.belrerel.android.momentum.analytics.overlays.OverlayTracker",
        "members/com.belrerel.android.momentum.library.operation.PartDownload",
        "members/com.belrerel.android.momentum.pdf.PdfManager",
        "members/com.belrerel.android.momentum.persistence.PersistenceManager",
        "members/com.belrerel.android.momentum.library.operation.PersistenceUtils",
        "members/com.belrerel.android.momentum.library.PreviewCachingStrategyFactory",
        "members/com.belrerel.android.momentum.utils.PreferencesService",
        "members/com.belrerel.android.momentum.purchasing.PurchasingServiceFactory",
        "members/com.belrerel.android.momentum.jsapi.ReadingApi",
        "members/com.belrerel.android.momentum.jsapi.ReadingApiMediator",
        "members/com.belrerel.android.momentum.library.operation.RegisterReceipt",
        "members/com.belrerel.android.momentum.content.RendererFactory",
        "members/com.belrerel.android.momentum.utils.RenditionUtils",
        "members/com.belrerel.android.momentum.content.overlays.ScrollableFrameOverlayView",
        "members/com.belrerel.android.momentum.utils.factories.ScrollerFactory",
        "members/com.belrerel.android.momentum.folioview.view.ScrollView2D",
        "members/com.belrerel.android.momentum.placeholder.SdcardBrowserActivity",
        "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
        "members/com.belrerel.android.momentum.model.Section",
        "members/com.belrerel.android.momentum.library.operation.SectionDownload",
        "members/com.belrerel.android.momentum.library.operation.SectionUpdate",
        "members/com.belrerel.android.momentum.library.settings.SettingsActivity",
        "members/com.belrerel.android.momentum.jsapi.SettingsApi",
        "members/com.belrerel.android.momentum.library.settings.SettingsFragment",
        "members/com.belrerel.android.momentum.utils.SharedPreferencesFactory",
        "members/com.belrerel.android.momentum.signal.SignalFactory",
        "members/com.belrerel.android.momentum.library.operation.SignIn",
        "members/com.belrerel.android.momentum.library.operation.SignOut",
        "members/com.belrerel.android.momentum.utils.StorageLocation",
        "members/com.belrerel.android.momentum.utils.StorageLocationFactory",
        "members/com.belrerel.android.momentum.library.settings.StorageSelectorFragment",
        "members/com.nostra13.universalimageloader.utils.StorageUtils",
        "members/com.belrerel.android.momentum.webview.InAppBrowserFragment",
        "members/com.belrerel.android.momentum.content.overlays.SlideshowAnimator",
        "members/com.belrerel.android.momentum.library.operation.StackDownloadManager",
        "members/com.belrerel.android.momentum.utils.factories.StreamFactory",
        "members/com.belrerel.android.momentum.model.Subscription",
        "members/com.belrerel.android.momentum.library.operation.Subscribe",
        "members/com.belrerel.android.momentum.jsapi.TransactionApi",
        "members/com.belrerel.android.momentum.utils.concurrent.ThreadUtils",
        "members/com.belrerel.android.momentum.folioview.toc.TocListAdapter",
        "members/com.belrerel.android.momentum.folioview.toc.TocListView",
        "members/com.belrerel.android.momentum.folioview.toc.TocListItemView",
        "members/com.belrerel.android.momentum.analytics.TrackerService",
        "members/com.belrerel.android.momentum.analytics.TrackerServiceUtils",
        "members/android.support.v4.util.TimeUtils",
        "members/com.belrerel.android.momentum.persistence.UpgradeHelper",
        "members/com.belrerel.android.momentum.analytics.overlays.VideoOverlayTracker",
        "members/com.belrerel.android.momentum.content.overlays.VideoOverlayView",
        "members/com.belrerel.android.momentum.folioview.model.VideoOverlayViewModel",
        "members/com.belrerel.android.momentum.folioview.controller.ViewControllerFactory",
        "members/com.adobe.dps.sdk.ViewerSdkService",
        "members/com.belrerel.android.momentum.utils.factories.ViewFactory",
        "members/com.belrerel.android.momentum.library.operation.ViewFolio",
        "members/com.belrerel.android.momentum.content.overlays.web.WebOverlayView",
        "members/com.belrerel.android.momentum.WebViewActivity",
        "members/com.belrerel.android.momentum.web.WebViewUtils",
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
        BitmapFactory.class,
        FolioViewUtils.class,
        BaseFolioDownload.class,
        BaseSectionDownload.class,
        FolioArchive.class,
        Article.class,
        Folio.class,
        MuPdfLibrary.class,
        OtherFolioPart.class,
        Section.class,
        SignalingHashMap.class,
        SignalingArrayList.class,
        Subscription.class,
        ARApp.class,
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public ApplicationModule$$ModuleAdapter() {
    // The arguments are, in order: the injectable keys, the static-injection classes, overrides =
    // false, the included modules, complete = true and library = true. With overrides false these
    // bindings do not replace bindings from other modules. With complete true, graph validation
    // treats a dependency it cannot resolve as an error. With library true, bindings that no entry
    // point uses are not reported.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Builds an instance with the no-argument constructor, which leaves its MainApplication field
   * null. Dagger 1 uses a module instance passed to ObjectGraph.create in place of one made here.
   * The app-backed providers, such as provideContext and provideGraph, therefore only work when
   * that passed instance came from the MainApplication constructor.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Fills the provide-key map the linker searches. Each key is a type's fully qualified name, so a
   * consumer asking for Context receives whatever ProvideContextProvidesAdapter returns. Twelve
   * types are registered, and every adapter wraps the same module field, so all of them share that
   * module's MainApplication.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    // Application, MainApplication and Context are three separate keys, but their adapters all end
    // up returning the module's one MainApplication object.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("com.belrerel.android.momentum.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Registering ObjectGraph lets classes inject the graph itself, for example to look up further
    // objects later.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("com.belrerel.android.momentum.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("com.belrerel.android.momentum.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("com.belrerel.android.momentum.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("com.belrerel.android.momentum.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    // Each adapter is built once here with the module reference. Dependencies are linked later,
    // when the linker calls attach on the adapters that need them.
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * Singleton binding for the shared scheduled thread pool. The provider takes no arguments, so
   * there is nothing to attach and get() just calls the module. Because the singleton flag is
   * true, Dagger keeps the first result for the whole graph.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // The arguments are the provide key, no members key, singleton = true, and the provider's
      // signature. The signature is recorded as what requires this binding, so error messages can
      // name the module method.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "com.belrerel.android.momentum.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      // Marks the binding as library, so Dagger's checks do not report it as unused when nothing
      // in the graph asks for the type.
      setLibrary(true);
    }

    @Override public ScheduledExecutorService get() {
      // Every request that reaches this method hands out a new pool unless the singleton caching
      // has already stored one, so the singleton flag above is what keeps a single pool.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * Singleton binding for the image loader. provideImageLoader also configures the process-wide
   * ImageLoader, and the singleton flag is what keeps that setup to one run per graph.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // The key is the library's own ImageLoader class name, so consumers inject the library type
      // directly rather than a wrapper.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.belrerel.android.momentum.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ImageLoader get() {
      return module.provideImageLoader();
    }
  }

  /**
   * Binding for AuthenticationProvider, which depends on SettingsService. The call order is: the
   * constructor, then attach from the linker, then get. Calling get before attach fails on the
   * null settingsService field.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Set in attach, and null until the linker links this binding.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.belrerel.android.momentum.auth.AuthenticationProvider", null, true, "com.belrerel.android.momentum.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override @SuppressWarnings("unchecked") public void attach(Linker linker) {
      // Asks the linker for the binding under the SettingsService key. ApplicationModule.class is
      // passed as the requester, so an unresolved key is reported against this module.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", ApplicationModule.class);
    }

    /**
     * Reports SettingsService as a get-dependency so graph analysis sees the edge when it checks
     * for missing bindings and cycles. Nothing goes into the members set, because this binding
     * injects no members.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    @Override public AuthenticationProvider get() {
      // Obtains a SettingsService from its own binding, under whatever scope that binding has, and
      // passes it to the module, which picks the provider. Because this binding is a singleton,
      // that pick happens once per graph.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * Singleton binding with no attached dependencies. The module reads its context from
   * MainApplication's static accessor instead of the Context binding, so the graph sees no edge to
   * Context here.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", null, true, "com.belrerel.android.momentum.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Singleton binding for the animator set factory. The provider has no arguments, so there is no
   * attach or getDependencies override.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("com.belrerel.android.momentum.content.overlays.AnimatorSetFactory", null, true, "com.belrerel.android.momentum.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Singleton binding keyed by the DownloadManager interface. The module returns a
   * StackDownloadManager, so every consumer of the interface shares that one object within a
   * graph.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      super("com.belrerel.android.momentum.library.operation.DownloadManager", null, true, "com.belrerel.android.momentum.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * Singleton binding for the database open helper. It depends on Context, which this same module
   * provides, so resolving it runs the Context adapter first and then
   * module.providesApplicationOpenHelper.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Linked in attach to whatever binding owns the "android.content.Context" key. Within this
     * module that is ProvideContextProvidesAdapter, which returns the MainApplication.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("com.belrerel.android.momentum.persistence.ApplicationOpenHelper", null, true, "com.belrerel.android.momentum.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override @SuppressWarnings("unchecked") public void attach(Linker linker) {
      // Requests the Context binding by key, with this module named as the requester for error
      // messages. attach must finish before get runs, or appContext is still null.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares the Context edge so graph validation knows this binding needs a Context before it
      // can be provided.
      getBindings.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Resolves the Context first and then calls the module, which fetches the helper and
      // member-injects it through the application graph. Because the binding is a singleton, this
      // runs once per graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Resources binding with singleton = false, so get() calls provideResources on every request.
   * Each call reads the resources from the MainApplication again.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", null, false, "com.belrerel.android.momentum.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * ObjectGraph binding, not a singleton. Each request reads the graph from MainApplication again,
   * so consumers get whatever graph the application holds at that moment.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", null, false, "com.belrerel.android.momentum.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * Context binding, not a singleton. The module always returns the same MainApplication, so
   * skipping the cache does not change what consumers receive.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "com.belrerel.android.momentum.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * MainApplication binding, not a singleton. Like the Application and Context adapters, it
   * returns the module's single application object.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      super("com.belrerel.android.momentum.MainApplication", null, false, "com.belrerel.android.momentum.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Application binding, not a singleton. It resolves to the same object as the MainApplication
   * and Context keys.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      super("android.app.Application", null, false, "com.belrerel.android.momentum.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }
}
