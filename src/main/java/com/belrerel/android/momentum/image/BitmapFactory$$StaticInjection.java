/*
 * Sets BitmapFactory's static _deviceUtils field, which all instances share. attach resolves the
 * DeviceUtils binding by its class name, and inject then writes that binding's value into the
 * class field.
 */
package com.belrerel.android.momentum.image;

import com.belrerel.android.momentum.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/** A {@code static inject} adapter which injects the annotated fields of
  * {@link BitmapFactory}.
  */
public final class BitmapFactory$$StaticInjection extends StaticInjection {

  private Binding<DeviceUtils> _deviceUtils;

  public BitmapFactory$$StaticInjection() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
