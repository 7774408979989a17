package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * HttpUtils$$InjectAdapter is used to inject dependencies into field values in
 * HttpUtils.
 *
 * @generated
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;


  public HttpUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.HttpUtils", "members/com.belrerel.android.momentum.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.belrerel.android.momentum.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
