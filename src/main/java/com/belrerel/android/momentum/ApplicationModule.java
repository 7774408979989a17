/*
 * Supplies the application-wide objects of the Dagger 1 graph, most of them built from or around
 * the MainApplication given to the constructor. The annotation lists every class the graph may
 * inject or hand out, and every class with static injected fields. The @Provides methods cover
 * framework objects (the application, its context and resources, and the connectivity service) and
 * the graph itself. They also build shared services once per graph: the database open helper,
 * download manager, animator factory, authentication provider, image loader and scheduled
 * executor. Several providers call MainApplication.getApplicationGraph(), so that graph must exist
 * before they run.
 */
package com.belrerel.android.momentum;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.belrerel.android.momentum.analytics.AnalyticsAppStartCloseMonitor;
import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.analytics.AnalyticsOverlayTrackingMonitor;
import com.belrerel.android.momentum.analytics.OmnitureTracker;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.analytics.TrackerServiceUtils;
import com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.analytics.overlays.VideoOverlayTracker;
import com.belrerel.android.momentum.auth.AuthProgressDialogFactory;
import com.belrerel.android.momentum.auth.AuthenticationFragment;
import com.belrerel.android.momentum.auth.AuthenticationHandler;
import com.belrerel.android.momentum.auth.AuthenticationHandlerFactory;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.AssetView;
import com.belrerel.android.momentum.content.ContentFactory;
import com.belrerel.android.momentum.content.CrossfadeView;
import com.belrerel.android.momentum.content.HtmlAssetView;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory;
import com.belrerel.android.momentum.content.overlays.AnimatorSetFactory;
import com.belrerel.android.momentum.content.overlays.BackgroundAudioService;
import com.belrerel.android.momentum.content.overlays.ButtonOverlayView;
import com.belrerel.android.momentum.content.overlays.CrossfadeOverlayView;
import com.belrerel.android.momentum.content.overlays.CustomVideoControls;
import com.belrerel.android.momentum.content.overlays.CustomVideoView;
import com.belrerel.android.momentum.content.overlays.FullscreenCustomVideoControls;
import com.belrerel.android.momentum.content.overlays.FullscreenVideoActivity;
import com.belrerel.android.momentum.content.overlays.ImageOverlayView;
import com.belrerel.android.momentum.content.overlays.ImagePanOverlayView;
import com.belrerel.android.momentum.content.overlays.ImageSequenceOverlayView;
import com.belrerel.android.momentum.content.overlays.MultiStateOverlayView;
import com.belrerel.android.momentum.content.overlays.ScrollableFrameOverlayView;
import com.belrerel.android.momentum.content.overlays.SlideshowAnimator;
import com.belrerel.android.momentum.content.overlays.VideoOverlayView;
import com.belrerel.android.momentum.content.overlays.binding.OverlayActionTasks;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.entitlement.DirectEntitlementParser;
import com.belrerel.android.momentum.entitlement.DirectEntitlementService;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.entitlement.EntitlementXmlParser;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.controller.ArticleContentViewController;
import com.belrerel.android.momentum.folioview.controller.ArticleViewController;
import com.belrerel.android.momentum.folioview.controller.FolioViewController;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.controller.ViewControllerFactory;
import com.belrerel.android.momentum.folioview.model.ContentViewModel;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.model.VideoOverlayViewModel;
import com.belrerel.android.momentum.folioview.toc.TocListAdapter;
import com.belrerel.android.momentum.folioview.toc.TocListItemView;
import com.belrerel.android.momentum.folioview.toc.TocListView;
import com.belrerel.android.momentum.folioview.view.ArticleInfoView;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.jsapi.AnalyticsApi;
import com.belrerel.android.momentum.jsapi.ConfigurationApi;
import com.belrerel.android.momentum.jsapi.DeviceApi;
import com.belrerel.android.momentum.jsapi.DialogApi;
import com.belrerel.android.momentum.jsapi.FolioDataApi;
import com.belrerel.android.momentum.jsapi.JsApiMediator;
import com.belrerel.android.momentum.jsapi.LibraryApi;
import com.belrerel.android.momentum.jsapi.LibraryApiMediator;
import com.belrerel.android.momentum.jsapi.ReadingApi;
import com.belrerel.android.momentum.jsapi.ReadingApiMediator;
import com.belrerel.android.momentum.jsapi.SettingsApi;
import com.belrerel.android.momentum.jsapi.TransactionApi;
import com.belrerel.android.momentum.library.CoverGridView;
import com.belrerel.android.momentum.library.CoverView;
import com.belrerel.android.momentum.library.EntitlementBannerView;
import com.belrerel.android.momentum.library.FolioOpenController;
import com.belrerel.android.momentum.library.HtmlLibraryView;
import com.belrerel.android.momentum.library.PreviewCachingStrategyFactory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.model.LibraryViewModel;
import com.belrerel.android.momentum.library.operation.ArticleParse;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.BaseSectionDownload;
import com.belrerel.android.momentum.library.operation.DownloadManager;
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioParse;
import com.belrerel.android.momentum.library.operation.FolioPurchase;
import com.belrerel.android.momentum.library.operation.FolioUpdate;
import com.belrerel.android.momentum.library.operation.GetFolioInfo;
import com.belrerel.android.momentum.library.operation.LibraryUpdate;
import com.belrerel.android.momentum.library.operation.LoadPreview;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.library.operation.OperationManager;
import com.belrerel.android.momentum.library.operation.PartDownload;
import com.belrerel.android.momentum.library.operation.PersistenceUtils;
import com.belrerel.android.momentum.library.operation.RegisterReceipt;
import com.belrerel.android.momentum.library.operation.SectionDownload;
import com.belrerel.android.momentum.library.operation.SectionUpdate;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.library.operation.SignOut;
import com.belrerel.android.momentum.library.operation.StackDownloadManager;
import com.belrerel.android.momentum.library.operation.Subscribe;
import com.belrerel.android.momentum.library.operation.ViewFolio;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.library.preview.FolioPreviewProviderDependencyFactory;
import com.belrerel.android.momentum.library.settings.SettingsActivity;
import com.belrerel.android.momentum.library.settings.SettingsFragment;
import com.belrerel.android.momentum.library.settings.StorageSelectorFragment;
import com.belrerel.android.momentum.logging.LoggingService;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.model.Subscription;
import com.belrerel.android.momentum.net.HttpUrlConnectionFactory;
import com.belrerel.android.momentum.pdf.MuPdfLibrary;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.persistence.UpgradeHelper;
import com.belrerel.android.momentum.placeholder.SdcardBrowserActivity;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.signal.collection.SignalingArrayList;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.FolioDescriptorUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.JsonUtils;
import com.belrerel.android.momentum.utils.MediaUtils;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.NotificationHelper;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.RenditionUtils;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageLocationFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ScrollerFactory;
import com.belrerel.android.momentum.utils.factories.StreamFactory;
import com.belrerel.android.momentum.utils.factories.ViewFactory;
import com.belrerel.android.momentum.web.WebViewUtils;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;
import com.belrerel.android.momentum.webview.DpsWebViewClient;
import com.belrerel.android.momentum.webview.DpsWebViewGestureListener;
import com.belrerel.android.momentum.webview.DpsWebViewJavascriptInterface;
import com.belrerel.android.momentum.webview.InAppBrowserFragment;
import com.belrerel.android.momentum.webview.JavascriptEventToViewerGesture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * Application level module for Dagger injection.
 *
 */
@dagger.Module(
    injects = {
        ActivityLifecycleService.class,
        AlertUtils.class,
        AnalyticsAppStartCloseMonitor.class,
        AnalyticsApi.class,
        AnalyticsFolioController.class,
        AnalyticsOverlayTrackingMonitor.class,
        ApplicationOpenHelper.class,
        Article.class,
        ArticleContentViewController.class,
        ArticleInfoView.class,
        ArticleParse.class,
        ArticleViewController.class,
        AssetView.class,
        AuthenticationFragment.class,
        AuthenticationHandler.class,
        AuthenticationHandlerFactory.class,
        AuthProgressDialogFactory.class,
        BackgroundAudioService.class,
        BackgroundExecutor.class,
        BitmapFactory.class,
        BitmapPool.class,
        BitmapUtils.class,
        ButtonOverlayView.class,
        SettingsService.class,
        ContentFactory.class,
        ContentLifecycleDelegateFactory.class,
        ContentViewModel.class,
        CoverGridView.class,
        CoverView.class,
        CrossfadeOverlayView.class,
        CrossfadeView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        DeviceApi.class,
        ConfigurationApi.class,
        DeviceUtils.class,
        DialogApi.class,
        DirectEntitlementParser.class,
        DirectEntitlementService.class,
        DistributionService.class,
        DpsAbstractWebView.class,
        DpsWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        EntitlementBannerView.class,
        EntitlementService.class,
        EntitlementXmlParser.class,
        ExternalIntentHandler.class,
        FileUtils.class,
        Folio.class,
        FolioActivity.class,
        FolioArchive.class,
        FolioDescriptorUtils.class,
        FolioFactory.class,
        FolioDataApi.class,
        FolioDownload.class,
        FolioOpenController.class,
        FolioParse.class,
        FolioPreviewProvider.class,
        FolioPreviewProviderDependencyFactory.class,
        FolioPurchase.class,
        FolioUpdate.class,
        FolioViewController.class,
        FolioViewModel.class,
        FolioViewUtils.class,
        FolioXmlReader.class,
        GetFolioInfo.class,
        FullscreenCustomVideoControls.class,
        FullscreenVideoActivity.class,
        HtmlLibraryFragment.class,
        HtmlLibraryView.class,
        HtmlAssetView.class,
        HttpUrlConnectionFactory.class,
        HttpUtils.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        JavascriptEventToViewerGesture.class,
        JsApiMediator.class,
        JsonUtils.class,
        LibraryActivity.class,
        LibraryApi.class,
        LibraryApiMediator.class,
        LibraryModel.class,
        LibraryUpdate.class,
        LibraryViewModel.class,
        LoadPreview.class,
        LoggingService.class,
        MediaPlaybackManager.class,
        MediaUtils.class,
        MemoryManager.class,
        ModelObjectCache.class,
        MultiStateOverlayView.class,
        NativeLibraryFragment.class,
        NavigationController.class,
        NetworkUtils.class,
        NotificationHelper.class,
        OmnitureTracker.class,
        OperationFactory.class,
        OperationManager.class,
        OtherFolioPart.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,
        OverlayBindingActionService.class,
        OverlayStartTracker.class,
        OverlayTracker.class,
        PartDownload.class,
        PdfManager.class,
        PersistenceManager.class,
        PersistenceUtils.class,
        PreviewCachingStrategyFactory.class,
        PreferencesService.class,
        PurchasingServiceFactory.class,
        ReadingApi.class,
        ReadingApiMediator.class,
        RegisterReceipt.class,
        RendererFactory.class,
        RenditionUtils.class,
        ScrollableFrameOverlayView.class,
        ScrollerFactory.class,
        ScrollView2D.class,
        SdcardBrowserActivity.class,
        ViewerSdkService.SdkBinder.class,
        Section.class,
        SectionDownload.class,
        SectionUpdate.class,
        SettingsActivity.class,
        SettingsApi.class,
        SettingsFragment.class,
        SharedPreferencesFactory.class,
        SignalFactory.class,
        SignIn.class,
        SignOut.class,
        StorageLocation.class,
        StorageLocationFactory.class,
        StorageSelectorFragment.class,
        StorageUtils.class,
        InAppBrowserFragment.class,
        SlideshowAnimator.class,
        StackDownloadManager.class,
        StreamFactory.class,
        Subscription.class,
        Subscribe.class,
        TransactionApi.class,
        ThreadUtils.class,
        TocListAdapter.class,
        TocListView.class,
        TocListItemView.class,
        TrackerService.class,
        TrackerServiceUtils.class,
        UpgradeHelper.class,
        VideoOverlayTracker.class,
        VideoOverlayView.class,
        VideoOverlayViewModel.class,
        ViewControllerFactory.class,
        ViewerSdkService.class,
        ViewFactory.class,
        ViewFolio.class,
        WebOverlayView.class,
        WebViewActivity.class,
        WebViewUtils.class
    },
    library = true,
    staticInjections = {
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
        ARApp.class
    }
)
public class ApplicationModule {
    
    // The application that every app-backed provider returns or builds from. Only the one-argument
    // constructor sets it; the no-argument constructor leaves it null.
    private MainApplication _app;

    // The instance handed to Dagger must come from this constructor, so that _app is set for the
    // provider methods below.
    public ApplicationModule(MainApplication application) {
        _app = application;
    }

    // With _app null, provideApplication, provideMainApplication and provideContext return null,
    // and the providers that call methods on _app throw NullPointerException.
    @SuppressWarnings("unused")
    public ApplicationModule() {
        // Used by the generated module adapter.
    }

    // Not @Singleton, but that changes nothing here, because the field is set once in the
    // constructor and every call returns that same object.
    @Provides
    Application provideApplication() {
        return _app;
    }
    
    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    // Consumers asking for a plain Context get the application object, so its lifetime is the
    // process's lifetime, not an activity's.
    @Provides
    Context provideContext() {
        return _app;
    }
    
    @Provides
    ObjectGraph provideGraph() {
        // Returns the graph held by MainApplication rather than one stored in this module. Each
        // injection reads it again, because the method is not @Singleton.
        return _app.getApplicationGraph();
    }
    
    @Provides
    Resources provideResources() {
        // Called on every request, because the method has no @Singleton. It reads the resources
        // from the application each time.
        return _app.getResources();
    }
    
    @Provides @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context context) {
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // The context argument arrives through the Context binding, which is _app.
        // OpenHelperManager is ORMLite's helper manager, and it returns the helper it holds for
        // that class.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
        
        // Ironically, the helper is not injected, but we can inject anything that needs to be built
        //  at the same time that the helper is constructed
        _app.getApplicationGraph().inject(helper);
        
        // By this point the graph has filled the helper's @Inject members. The inject call above
        // is accepted only because ApplicationOpenHelper appears in the injects list.
        return helper;
    }
    
    @Provides @Singleton
    DownloadManager provideDownloadManager() {
        // One StackDownloadManager per graph, built over the application. Every consumer that asks
        // for the DownloadManager interface shares it.
        return new StackDownloadManager(_app);
    }
    
    @Provides @Singleton
    AnimatorSetFactory provideAnimatorSetFactory()
    {
        // Plain construction with no dependencies. @Singleton still limits it to one factory per
        // graph.
        return new AnimatorSetFactory();
    }
    
    @Provides @Singleton
    ConnectivityManager provideConnectivityManager(){
    	// Uses the static MainApplication.getAppContext() rather than _app or the Context binding,
    	// so that static must be set before the first request. The cast holds because the platform
    	// returns a ConnectivityManager for CONNECTIVITY_SERVICE.
    	Context appContext = MainApplication.getAppContext();
   	 	return (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // Picks the implementation from a SettingsService flag: the DistributionService from the graph
    // when the flag is true, otherwise the EntitlementService. Both are fetched with
    // ObjectGraph.get, which Dagger 1 allows because both appear in injects. Because the method is
    // @Singleton, the choice is fixed at the first request; changing the setting later does not
    // switch the provider this graph holds.
    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settings) {
    	//Return the appropriate Authentication Provider depending on the Viewer being used.
        return  settings.isAdobeContentViewer() ?
                _app.getApplicationGraph().get(DistributionService.class) :
        		_app.getApplicationGraph().get(EntitlementService.class);
    }
    
    /**
     * Provide the image loader singleton.
     * Images are cached on disc only, not in memory. The disc cache name is built from
     *  the image url without its query string, so urls that differ only in the query
     *  share one cache entry.
     *  
     */
    @Provides @Singleton
    ImageLoader provideImageLoader(){
    	// Like provideConnectivityManager, this takes its context from the static accessor instead
    	// of the module's _app.
    	Context appContext = MainApplication.getAppContext();
    	    	    	
    	// Default options for any display call that passes none of its own. Images are written to
    	// and read from the disc cache, and never kept in the memory cache.
    	DisplayImageOptions diskCachingOptions = new DisplayImageOptions.Builder()
    			.cacheOnDisc(true)			
				.cacheInMemory(false)
				.build();
    	
    	// Loader threads run at Thread.NORM_PRIORITY - 2, which is 5 - 2 = 3. The disc cache has
    	// no size limit and lives in the application's own cache directory from
    	// StorageUtils.getIndividualCacheDirectory. Queued tasks run last in, first out, so the
    	// most recently requested images load first.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
    			.threadPriority(Thread.NORM_PRIORITY - 2)
    			.defaultDisplayImageOptions(diskCachingOptions)
    			.discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(appContext),
    			    new Md5FileNameGenerator() {
    					// File names are the MD5 of the url with its query removed. For
    					// "img/cover.jpg?w=200", indexOf("?") gives 13 and substring(0, 13) gives
    					// "img/cover.jpg", so "img/cover.jpg?w=400" maps to the same file. A uri
    					// with no '?' gives -1 and is hashed whole.
    					@Override
    					public String generate(String imageUri) {
    						//Strip the query so the same image url caches to the same place.
    				    	//First get the index of ?						
    						//Use that to get just the url substring, instead of everything in the query                 			
    						int queryIndex = imageUri.indexOf("?");
    						String url = queryIndex >= 0 ? imageUri.substring(0, queryIndex) : imageUri;
    						// The parent generator hashes the shortened url, so every query
    						// variant of one url reads and writes a single cached file.
    						return super.generate(url);
    					}
    				}
    			))
    			.tasksProcessingOrder(QueueProcessingType.LIFO)
    			.build();
    	
    	// Configures the process-wide ImageLoader singleton with this setup. @Singleton keeps that
    	// to one run per graph.
    	ImageLoader.getInstance().init(config);
    	    	
    	// Returns the library's shared instance rather than a new loader, so code that calls
    	// ImageLoader.getInstance() directly sees the same configured object.
    	return ImageLoader.getInstance();
    }
    
    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads, each made by the factory that ThreadUtils.getNamedThreadFactory
        // returns for the name "ScheduledExecutor". As a singleton, the pool is shared across the
        // graph, so tasks scheduled by different consumers compete for those six threads.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
}
