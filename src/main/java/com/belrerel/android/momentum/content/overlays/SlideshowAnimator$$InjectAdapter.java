/*
 * Fills the `_animatorSetFactory` field of a `SlideshowAnimator` for Dagger. `attach` must run
 * first: it asks the `Linker` for the `AnimatorSetFactory` binding. `getDependencies` reports that
 * binding as a members-injection dependency, and `injectMembers` assigns the value it supplies.
 */
package com.belrerel.android.momentum.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator>
    implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding that injects
    // fields without constructing instances; false marks it as not a singleton.
    super(null, "members/com.belrerel.android.momentum.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.belrerel.android.momentum.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
