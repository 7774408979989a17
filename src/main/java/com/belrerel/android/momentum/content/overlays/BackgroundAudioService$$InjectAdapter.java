/*
 * Creates BackgroundAudioService instances for the dependency graph and fills their two injected
 * fields. attach() looks up the MediaPlaybackManager and OverlayFactory bindings by their
 * class-name keys, and getDependencies() reports both as members-injection dependencies. get()
 * constructs a service and then runs injectMembers(). attach() has to run before get() or
 * injectMembers(), since both read the bindings it stores.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a factory of {@code BackgroundAudioService} 
 * instances.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The two keys name the provided type and its members-injection entry.
    super("com.belrerel.android.momentum.content.overlays.BackgroundAudioService", "members/com.belrerel.android.momentum.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.belrerel.android.momentum.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.belrerel.android.momentum.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    // Assigns the service's package-visible fields directly, which works only because they are not
    // private.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
