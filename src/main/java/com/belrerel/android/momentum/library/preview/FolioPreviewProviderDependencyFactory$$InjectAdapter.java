/*
 * Dagger binding for FolioPreviewProviderDependencyFactory, which uses both constructor and field
 * injection. attach requests seven bindings. getDependencies lists six as constructor arguments
 * and the helper as a members dependency. get builds the instance with the six values, then
 * injectMembers assigns _helper. Because of that order, _helper is still null while the
 * constructor runs.
 */
package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements Provider<FolioPreviewProviderDependencyFactory>, MembersInjector<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton on the class.
    super("com.belrerel.android.momentum.library.preview.FolioPreviewProviderDependencyFactory", "members/com.belrerel.android.momentum.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("com.belrerel.android.momentum.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.belrerel.android.momentum.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // The helper goes into injectMembersBindings because it fills a field after construction, not
    // a constructor parameter.
    injectMembersBindings.add(helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // Must follow construction; until it runs, createDiskCache would read a null _helper.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Writes the package-visible field directly, which only works because the binding sits in the
    // same package.
    object._helper = helper.get();
  }

}
