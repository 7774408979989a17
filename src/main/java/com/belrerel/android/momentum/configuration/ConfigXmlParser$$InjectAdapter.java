/*
 * Dagger adapter for ConfigXmlParser, which has no injected fields of its own. Injection is handed
 * to the members binding of BaseXmlParser. get builds the parser with the no-arg constructor and
 * then runs that superclass injection, so attach must resolve the supertype binding first.
 */
package com.belrerel.android.momentum.configuration;

import com.belrerel.android.momentum.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements Provider<ConfigXmlParser>, MembersInjector<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.belrerel.android.momentum.configuration.ConfigXmlParser", "members/com.belrerel.android.momentum.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // The members key is requested rather than a provide key, because only the inherited fields
    // need injecting and no new BaseXmlParser is built.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.belrerel.android.momentum.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }

}
