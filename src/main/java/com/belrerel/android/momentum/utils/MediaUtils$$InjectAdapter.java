/*
 * Dagger binding for MediaUtils: it requests no dependencies, and get calls the no-argument
 * constructor, which reads the audio service from the application context.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.MediaUtils", "members/com.belrerel.android.momentum.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override public MediaUtils get() {
    return new MediaUtils();
  }
}
