/*
 * Fills ARApp's static DeviceUtils and BitmapPool fields through Dagger: attach looks up each
 * binding by class name, and inject later copies each binding's value into ARApp, so attach must
 * run before inject.
 */
package com.adobe.reader;

import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection.
 */
public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.belrerel.android.momentum.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // This must finish before ARApp.init, which wraps _bitmapPool in an ARBitmapPool.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
