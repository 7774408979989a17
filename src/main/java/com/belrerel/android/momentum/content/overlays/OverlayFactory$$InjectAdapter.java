/*
 * Supplies OverlayFactory instances to the Dagger 1 object graph. The linker first calls attach,
 * which resolves one binding per injected dependency from its fully qualified type key.
 * getDependencies then reports those same bindings so the graph can link and check them. get
 * builds a factory through its no-argument constructor and hands it to injectMembers, which copies
 * each dependency's value into the matching field. The resolved bindings are state shared by these
 * methods, so attach must run before get or injectMembers.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.MediaUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OverlayFactory}, which uses
 * Dagger to perform dependency
 * injection for that type.
 */
public final class OverlayFactory$$InjectAdapter
        extends Binding<OverlayFactory>
        implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<OverlayBindingActionService> _bindingService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;

    public OverlayFactory$$InjectAdapter() {
        super("com.belrerel.android.momentum.content.overlays.OverlayFactory",
                "members/com.belrerel.android.momentum.content.overlays.OverlayFactory",
                true, OverlayFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified class name of one dependency, and the requesting class
        // is passed along with it. The unchecked cast holds only while the key names the same type
        // as the field's binding.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
                "com.belrerel.android.momentum.content.RendererFactory", OverlayFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.folioview.controller.FolioViewUtils",
                OverlayFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
                "com.belrerel.android.momentum.image.BitmapFactory", OverlayFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding(
                "com.belrerel.android.momentum.pdf.PdfManager", OverlayFactory.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
                "com.belrerel.android.momentum.folioview.model.FolioViewModel",
                OverlayFactory.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.concurrent.ThreadUtils",
                OverlayFactory.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.belrerel.android.momentum.signal.SignalFactory", OverlayFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.ActivityLifecycleService",
                OverlayFactory.class);
        _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding(
                "com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService",
                OverlayFactory.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.BitmapUtils", OverlayFactory.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
                OverlayFactory.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
                "com.belrerel.android.momentum.content.MediaPlaybackManager",
                OverlayFactory.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.MediaUtils", OverlayFactory.class);
    }

    /**
     * Every binding goes into the members-injection set and none into getBindings, because the
     * factory is built with no constructor arguments and receives all 13 dependencies through
     * fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_bindingService);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    /**
     * A factory is constructed empty and is usable only after injectMembers has filled its fields;
     * the singleton flag given to super lets the graph reuse the result.
     */
    @Override
    public OverlayFactory get() {
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Assignments run in field order, so if one binding's get throws, the fields after it stay
     * unset on the object.
     */
    @Override
    public void injectMembers(OverlayFactory object) {
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._bindingService = _bindingService.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
