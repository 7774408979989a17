/*
 * Dagger members-injection binding for TocListItemView's BitmapFactory field. attach looks the
 * dependency up by its type name, getDependencies lists it as a members dependency, and
 * injectMembers assigns it into the view's package-private field.
 */
package com.belrerel.android.momentum.folioview.toc;

import com.belrerel.android.momentum.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for destinations of @Inject annotations.
 *
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
    private Binding<BitmapFactory> _bitmapFactory;

    public TocListItemView$$InjectAdapter() {
        // Null provide key and a members key: it can only inject an existing instance, never
        // construct one.
        super(null, "members/com.belrerel.android.momentum.folioview.toc.TocListItemView", false, com.belrerel.android.momentum.folioview.toc.TocListItemView.class);
    }

    @Override
    public void attach(Linker linker) {
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.belrerel.android.momentum.image.BitmapFactory", com.belrerel.android.momentum.folioview.toc.TocListItemView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_bitmapFactory);
    }

    @Override
    public void injectMembers(TocListItemView tocListItemView) {
        // Must be set before setArticle, since syncWithArticle decodes thumbnails through it.
        tocListItemView._bitmapFactory = _bitmapFactory.get();
    }
}
