/*
 * Dagger binding for PdfManager. attach looks up the BackgroundExecutor binding, get builds a
 * PdfManager through its no-argument constructor and then injects its members, and injectMembers
 * sets the _backgroundExecutor field. attach must run before get or injectMembers, since both read
 * the binding that attach stores.
 */
package com.belrerel.android.momentum.pdf;

import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager>
    implements MembersInjector<PdfManager>, Provider<PdfManager> {

    private Binding<BackgroundExecutor> _backgroundExecutor;

    public PdfManager$$InjectAdapter() {
        // true marks this binding as a singleton, matching @Singleton on PdfManager.
        super("com.belrerel.android.momentum.pdf.PdfManager",
            "members/com.belrerel.android.momentum.pdf.PdfManager",
            true, PdfManager.class);
    }

    @Override
    public void attach(Linker linker) {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum"
            + ".utils.concurrent.BackgroundExecutor", PdfManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Listed as a members-injection dependency rather than a constructor one, because the
        // executor arrives through a field.
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public PdfManager get() {
        PdfManager result = new PdfManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PdfManager object) {
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
