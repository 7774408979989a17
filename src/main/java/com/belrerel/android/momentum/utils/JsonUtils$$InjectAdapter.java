/*
 * Dagger binding that supplies JsonUtils: it requests no dependencies, and get builds a new
 * instance through the no-argument constructor.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.JsonUtils", "members/com.belrerel.android.momentum.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override public JsonUtils get() {
    return new JsonUtils();
  }
}
