/*
 * Dagger binding that builds the singleton RendererFactory. attach looks up a binding for each
 * dependency by its class-name key. get calls the constructor with the BackgroundExecutor and then
 * fills the five field dependencies through injectMembers. getDependencies reports the executor as
 * a constructor dependency and the rest as member dependencies, so the graph can be checked before
 * anything is created.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.content.RendererFactory}'s constructor and any
 * injectable fields.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> pdfManager;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<ThreadUtils> threadUtils;
  private Binding<FileUtils> fileUtils;

  public RendererFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on RendererFactory.
    super("com.belrerel.android.momentum.content.RendererFactory", "members/com.belrerel.android.momentum.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and RendererFactory is named as the class that
    // requires each binding.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManager = (Binding<PdfManager>) linker.requestBinding("com.belrerel.android.momentum.pdf.PdfManager", RendererFactory.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", RendererFactory.class);
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", RendererFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
    injectMembersBindings.add(pdfManager);
    injectMembersBindings.add(folioViewUtils);
    injectMembersBindings.add(bitmapFactory);
    injectMembersBindings.add(threadUtils);
    injectMembersBindings.add(fileUtils);
  }

  @Override
  public RendererFactory get() {
    // Fields are injected only after construction, so the constructor can depend on the executor
    // alone.
    RendererFactory result = new RendererFactory(executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // Writes directly into RendererFactory's package-private @Inject fields, taking each value
    // from its binding's get.
    object._pdfManager = pdfManager.get();
    object._folioViewUtils = folioViewUtils.get();
    object._bitmapFactory = bitmapFactory.get();
    object._threadUtils = threadUtils.get();
    object._fileUtils = fileUtils.get();
  }
}
