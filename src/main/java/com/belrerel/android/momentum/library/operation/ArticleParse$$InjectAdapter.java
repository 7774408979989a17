/*
 * Dagger members-injection binding for ArticleParse, which is created with new and then injected
 * rather than provided by the graph. attach requests the five field bindings plus the members
 * binding of Operation. getDependencies reports all six as members-injection needs. injectMembers
 * sets this class's fields, then passes the object to the Operation binding so the inherited
 * injected fields are filled too.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.logging.LoggingService;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.belrerel.android.momentum.library.operation.ArticleParse} to allow injection.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse>
    implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  /**
   * Binding for the members of the superclass Operation, requested by its "members/" key.
   */
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // A null provide key and a false singleton flag: this adapter offers no get() and only injects
    // instances that already exist.
    super(null, "members/com.belrerel.android.momentum.library.operation.ArticleParse", false, ArticleParse.class);
  }
  @Override public void attach(Linker linker) {
    // Each field dependency is requested by its fully qualified type, with ArticleParse recorded
    // as the requester; the bindings are null until attach runs.
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.belrerel.android.momentum.logging.LoggingService", ArticleParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", ArticleParse.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Runs after the subclass fields are set, delegating the inherited fields to the superclass
    // binding.
    supertype.injectMembers(object);
  }
}
