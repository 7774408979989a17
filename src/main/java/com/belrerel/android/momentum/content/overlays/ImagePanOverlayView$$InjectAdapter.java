package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} representing the injection of fields and methods for {@link ImagePanOverlayView}.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView>
{

    private Binding<RendererFactory> _rendererFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;

    public ImagePanOverlayView$$InjectAdapter()
    {
        // A null provide key makes this binding inject members only; it never constructs
        // ImagePanOverlayView. The false marks it as not a singleton.
        super(null, "members/com.belrerel.android.momentum.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    /**
     * Handles the attaching of {@link Binding}s to the required objects within the graph.
     */
    @Override
    public void attach(Linker linker)
    {
    	// Each key is the fully qualified class name the graph binds. ImagePanOverlayView is
    	// passed as the class that requires the binding.
    	_viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.belrerel.android.momentum.utils.factories.ViewFactory", ImagePanOverlayView.class);
    	_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    	_rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.belrerel.android.momentum.content.RendererFactory", ImagePanOverlayView.class);
    }

    /**
     * Adds any members to the given set that we want injected.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // These are registered as member-injection dependencies, so they are linked before
        // injectMembers runs.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_rendererFactory);
    }

    /**
     * Injects any member fields on the given object instance.
     */
    @Override
    public void injectMembers(ImagePanOverlayView instance)
    {
        // This writes the fields directly, so they must stay non-private in ImagePanOverlayView.
        instance._viewFactory = _viewFactory.get();
        instance._folioViewUtils = _folioViewUtils.get();
        instance._rendererFactory = _rendererFactory.get();
    }
}
