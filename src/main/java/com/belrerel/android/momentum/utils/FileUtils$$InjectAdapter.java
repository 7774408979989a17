package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * FileUtils$$InjectAdapter is used to provide instances of
 * FileUtils.
 *
 * @generated
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.FileUtils", "members/com.belrerel.android.momentum.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }

}
