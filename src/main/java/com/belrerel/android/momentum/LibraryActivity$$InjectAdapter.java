/*
 * Supplies a Dagger binding that builds LibraryActivity and fills its eight injected fields. It
 * then hands the same object to the PurchasingActivity members binding so that inherited injected
 * fields are filled too. attach must run before getDependencies, get or injectMembers, because it
 * is what sets every binding field. Dependencies are reported only as members bindings, since
 * LibraryActivity receives everything through fields rather than through its constructor.
 */
package com.belrerel.android.momentum;

import com.belrerel.android.momentum.auth.AuthProgressDialogFactory;
import com.belrerel.android.momentum.auth.AuthenticationHandlerFactory;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.purchasing.PurchasingActivity;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.LibraryActivity}.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  /**
   * One binding per injected field of LibraryActivity; all of them stay null until attach runs.
   */
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding of the parent class, used only to inject inherited fields and never to create
   * a PurchasingActivity.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The class name is the provide key and the members/ prefixed name is the members key; false
    // means each get builds a new activity.
    super("com.belrerel.android.momentum.LibraryActivity", "members/com.belrerel.android.momentum.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the field's type name as its key and names LibraryActivity as the
    // requester.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix asks for the parent's field injector rather than for a way to construct
    // a PurchasingActivity.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.belrerel.android.momentum.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every entry goes into injectMembersBindings, including the parent binding, so that the graph
    // checks see the full set this type needs.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The constructor already runs inject(this) on the application graph, so on this path the
    // fields are filled there and again by injectMembers.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // The subclass fields are set first, and the parent's fields are set last through the
    // supertype binding.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Without this call, fields declared with @Inject in PurchasingActivity would stay unset on
    // objects injected through this binding.
    supertype.injectMembers(object);
  }

}
