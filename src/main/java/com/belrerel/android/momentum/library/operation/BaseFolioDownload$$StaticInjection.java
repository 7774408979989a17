/*
 * Fills the one static injected field of BaseFolioDownload, the PersistenceManager that all
 * instances share. attach requests the binding from the Linker and inject copies its value into
 * the static field, so attach must come first.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  @SuppressWarnings("rawtypes")
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override
  public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
