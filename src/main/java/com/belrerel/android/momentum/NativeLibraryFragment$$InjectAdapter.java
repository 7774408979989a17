/*
 * Builds and fills a NativeLibraryFragment for the Dagger object graph. The fragment's
 * dependencies are resolved in two stages. First, attach asks the Linker for one Binding per
 * injected type and stores each in a field. Then get or injectMembers calls each stored binding's
 * get and writes the results into the fragment's package-visible @Inject fields. attach must run
 * before either of those two methods, because until then every binding field is null.
 * getDependencies reports the same sixteen bindings to the graph.
 */
package com.belrerel.android.momentum;

import com.belrerel.android.momentum.analytics.TrackerServiceUtils;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.library.PreviewCachingStrategyFactory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.model.LibraryViewModel;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} used to inject fields and methods for {@link NativeLibraryFragment}.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
    implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The first key is used for provisioning and the "members/" key for members injection. false
   * marks this binding as not a singleton, so each get builds a new fragment. The last argument is
   * the class that requires it.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("com.belrerel.android.momentum.NativeLibraryFragment", "members/com.belrerel.android.momentum.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request passes NativeLibraryFragment.class as the requiring class, so a missing binding
    // can be reported against the fragment. The string keys must match the keys under which the
    // graph's modules bind these types.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.belrerel.android.momentum.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.belrerel.android.momentum.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.belrerel.android.momentum.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally retrieve dependencies once all known bindings/providers
   * have been linked at run time.
   *
   * @param getBindings {@link Set} to add your {@link Provider#get} dependent {@link Binding} objects. 
   * @param injectBindings {@link Set} to add your {@link MembersInjector#injectMembers} dependent {@link Binding} objects. 
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Every binding goes into injectBindings and none into getBindings. get calls the fragment's
    // no-argument constructor, so all sixteen are needed only for field injection.
    injectBindings.add(_cachingStrategyFactory);
    injectBindings.add(_libraryModel);
    injectBindings.add(_libraryViewModel);
    injectBindings.add(_externalIntentHandler);
    injectBindings.add(_deviceUtils);
    injectBindings.add(_settingsService);
    injectBindings.add(_purchasingServiceFactory);
    injectBindings.add(_previewProvider);
    injectBindings.add(_authenticationProvider);
    injectBindings.add(_executor);
    injectBindings.add(_networkUtils);
    injectBindings.add(_bitmapFactory);
    injectBindings.add(_threadUtils);
    injectBindings.add(_preferencesService);
    injectBindings.add(_trackerServiceUtils);
    injectBindings.add(_alertUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@link Provider#get()}.
   */
  @Override
  public NativeLibraryFragment get() {
    // The object is built with no constructor arguments and then has its fields filled. A caller
    // of get therefore receives a fragment whose sixteen @Inject fields are already set.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the annotated fields in the given instance, satisfying the contract for {@link MembersInjector#injectMembers(Object)}.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Each line asks its binding for an instance at injection time. Whether the same instance
    // comes back on each call depends on how that type is bound in the graph, not on this adapter.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }

}
