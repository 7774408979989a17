package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation which is constructed using an {@link Inject} annotation.
 * 
 * @generated
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    super(null, "members/com.belrerel.android.momentum.library.operation.LoadPreview", false, LoadPreview.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>)linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("com.belrerel.android.momentum.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", LoadPreview.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", LoadPreview.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@link Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(LoadPreview object) {
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    supertype.injectMembers(object);
  }

}
