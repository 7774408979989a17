package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SectionUpdate>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields marked {@code @Inject}
 * <li>Injecting the {@link MembersInjector} for the supertype
 * </ul>
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate>
    implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;
  public SectionUpdate$$InjectAdapter() {
    // Given a provider key and not marked singleton, so each get() builds a new SectionUpdate.
    super("com.belrerel.android.momentum.library.operation.SectionUpdate", "members/com.belrerel.android.momentum.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.belrerel.android.momentum.model.FolioFactory", SectionUpdate.class);
    // Requested as a members-only binding, so fields of BaseSectionDownload are injected into the
    // same object.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SectionUpdate object) {
    // Own field first, then the supertype's fields.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
