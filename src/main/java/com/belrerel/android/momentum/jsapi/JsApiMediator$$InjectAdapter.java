package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for injectable members (fields and methods) and their dependencies.
 *
 * @generated
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    super(null, "members/com.belrerel.android.momentum.jsapi.JsApiMediator", false, JsApiMediator.class);
  }
  
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }
  
  @Override
  public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }

}
