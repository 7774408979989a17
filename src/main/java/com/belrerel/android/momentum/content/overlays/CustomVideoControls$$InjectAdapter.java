/*
 * Dagger members-injection binding for CustomVideoControls: the linker calls attach to resolve the
 * SignalFactory binding, and injectMembers then copies its value into the view's field.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of
 * {@link com.belrerel.android.momentum.content.overlays.CustomVideoControls CustomVideoControls}
 * annotated for injection.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
  implements MembersInjector<CustomVideoControls> {
    private Binding<SignalFactory> _signalFactory;

    public CustomVideoControls$$InjectAdapter() {
        // A null provide key and a false singleton flag mean this binding only fills fields of an
        // existing instance and never constructs one.
        super(null, "members/com.belrerel.android.momentum.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
    }

    @Override
    public void attach(Linker linker) {
        // Must run before injectMembers, or _signalFactory is still null there.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", CustomVideoControls.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(CustomVideoControls object) {
        // Writes the field directly, so _signalFactory in CustomVideoControls must stay visible
        // within this package.
        object._signalFactory = _signalFactory.get();
    }
}
