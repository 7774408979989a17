/*
 * Builds BitmapFactory instances and fills their six instance fields for the Dagger object graph.
 * The linker first calls attach, which looks up one binding per dependency by its fully qualified
 * class name. getDependencies then reports all of them as members-injection dependencies. get
 * creates an instance with the no-argument constructor and passes it to injectMembers, which
 * copies each binding's value into the matching field. The bindings stay null until attach runs,
 * so get and injectMembers rely on attach having been called first.
 */
package com.belrerel.android.momentum.image;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapFactory>} implementation which injects the
 * annotated fields in {@link BitmapFactory}.
 */
public final class BitmapFactory$$InjectAdapter
    extends Binding<BitmapFactory>
    implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The provide key and the "members/" key both name BitmapFactory; true marks the binding as a
    // singleton, in line with the @Singleton annotation on the class.
    super("com.belrerel.android.momentum.image.BitmapFactory", "members/com.belrerel.android.momentum.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys carry no qualifier, so each request resolves to the plain binding for that type;
    // BitmapFactory.class is passed as the type making the request.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.belrerel.android.momentum.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so getBindings gets nothing and every dependency goes
    // into the members-injection set.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<BitmapFactory>}.
   */
  @Override
  public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<BitmapFactory>}.
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    // Each get() goes through the binding linked in attach; calling this before attach would throw
    // a NullPointerException on the null binding.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
