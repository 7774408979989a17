/*
 * Fills the dependency fields of an existing BaseFolioDownload through Dagger's runtime binding
 * model. attach asks the Linker for one binding per injected field, plus a members binding for the
 * Operation supertype. getDependencies reports all of them so the graph can link them.
 * injectMembers then copies a value from each binding into the matching field and hands the object
 * on to the supertype binding. attach must run before the other two methods, because they
 * dereference the binding fields it sets.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.logging.LoggingService;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.NotificationHelper;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves both as the Binding registered for BaseFolioDownload and as its MembersInjector. It never
 * creates instances; it only writes fields of objects that already exist.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding for Operation, kept so the inherited injected fields are filled by the same
   * injection pass.
   */
  private Binding<Operation> supertype;

  public BaseFolioDownload$$InjectAdapter() {
    // The provide key is null and only the members key is given, so this binding can be found only
    // for injecting members, never to supply new instances. Passing false marks it as not a
    // singleton.
    super(null, "members/com.belrerel.android.momentum.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the type's fully qualified name. BaseFolioDownload.class is passed as the
    // requester so that link errors name the class that needed the binding.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.belrerel.android.momentum.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.belrerel.android.momentum.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.belrerel.android.momentum.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.belrerel.android.momentum.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.belrerel.android.momentum.logging.LoggingService", BaseFolioDownload.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.belrerel.android.momentum.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // Requested by its members key rather than a provide key, because only Operation's fields are
    // injected, never a fresh Operation. The two extra flags are the Linker's options for this
    // supertype request.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, since this
    // adapter only injects fields and is never asked to provide an instance.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseFolioDownload object) {
    // Each get() returns whatever the bound type's own binding yields. These fields are
    // package-private in BaseFolioDownload, which lets this same-package class assign them
    // directly.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._preferencesService = _preferencesService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Runs after this class's fields are set and fills Operation's injected fields. Without it,
    // the inherited dependencies would stay null.
    supertype.injectMembers(object);
  }
}
