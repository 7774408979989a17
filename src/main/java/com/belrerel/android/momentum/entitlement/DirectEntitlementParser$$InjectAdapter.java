package com.belrerel.android.momentum.entitlement;

import com.belrerel.android.momentum.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * GENERATED CODE.  DO NOT MODIFY.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("com.belrerel.android.momentum.entitlement.DirectEntitlementParser", "members/com.belrerel.android.momentum.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is called only once.
   */
  @Override public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.belrerel.android.momentum.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    needsMembersInjection.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields and methods in the provided
   * instance, and ensures that fields and methods from superclasses
   * are injected as specified by {@link Binding#injectMembers(Object)}.
   */
  @Override public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
