/*
 * Lets Dagger build and inject the single ApplicationOpenHelper. attach resolves three bindings
 * through the Linker, getDependencies reports them to the graph, and get builds the helper from
 * the Context and then fills its members. attach must run before get or injectMembers, because the
 * binding fields stay null until then. The Context is a constructor dependency; the UpgradeHelper
 * and the superclass member binding are member dependencies.
 */
package com.belrerel.android.momentum.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.persistence.ApplicationOpenHelper}
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
    implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The true argument marks this binding as a singleton, so one shared helper is handed out.
    super("com.belrerel.android.momentum.persistence.ApplicationOpenHelper", "members/com.belrerel.android.momentum.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.belrerel.android.momentum.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // Requests the superclass's members binding so that any inherited @Inject fields are filled
    // too; the false flag lets the superclass have none.
    supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ApplicationOpenHelper get() {
    // The Context is resolved first because the constructor needs it, and members are filled only
    // after construction.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    // _upgradeHelper is assigned after the constructor has returned, so it is still null while the
    // constructor runs.
    object._upgradeHelper = upgradeHelperBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
