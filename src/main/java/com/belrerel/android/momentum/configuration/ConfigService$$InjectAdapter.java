/*
 * Dagger adapter that builds ConfigService through its constructor, with no members injection.
 * attach looks up the ConfigXmlParser and HttpUtils bindings, and getDependencies lists both as
 * construction dependencies. get passes their current instances to the constructor, so attach must
 * have run before get.
 */
package com.belrerel.android.momentum.configuration;

import com.belrerel.android.momentum.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("com.belrerel.android.momentum.configuration.ConfigService", "members/com.belrerel.android.momentum.configuration.ConfigService", true, ConfigService.class);
  }

  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.belrerel.android.momentum.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // The arguments must follow the constructor's order: the parser first, then HttpUtils.
    return new ConfigService(configParser.get(), httpUtils.get());
  }

}
