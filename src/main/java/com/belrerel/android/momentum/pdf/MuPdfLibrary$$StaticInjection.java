/*
 * Dagger static injection for MuPdfLibrary: attach looks up the BitmapPool binding, and inject,
 * which needs attach to have run first, writes that binding's instance into the static
 * MuPdfLibrary._bitmapPool field.
 */
package com.belrerel.android.momentum.pdf;

import com.belrerel.android.momentum.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * INTERNAL USE ONLY.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
