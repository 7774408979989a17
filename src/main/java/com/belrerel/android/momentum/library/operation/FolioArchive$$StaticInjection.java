/*
 * Fills FolioArchive's static PersistenceManager field from the graph: attach resolves the binding
 * and inject writes the static field. This has to happen before the first FolioArchive.getDao
 * call, which uses that field to create the DAO.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
