/*
 * Supplies FolioArchive instances to the Dagger object graph and fills their injected fields.
 * attach resolves one binding per dependency through the Linker by key string, plus a members-only
 * binding for the Operation superclass. getDependencies reports all of them so the graph links
 * them before use. get builds an archive with the no-arg constructor and passes it to
 * injectMembers, which copies each binding's value into the matching field and then runs the
 * superclass injection. attach has to run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Each binding field holds the graph's provider for one FolioArchive field; supertype injects the
 * fields declared on Operation.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements Provider<FolioArchive>, MembersInjector<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The arguments are the provide key, the members key, the non-singleton flag and the class
    // that requires it, so each get call returns a new FolioArchive.
    super("com.belrerel.android.momentum.library.operation.FolioArchive", "members/com.belrerel.android.momentum.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.belrerel.android.momentum.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.belrerel.android.momentum.content.MediaPlaybackManager", FolioArchive.class);
    // The members/ key asks only for field injection of Operation, not construction; the two flags
    // let Operation have no injectable members and keep it out of unused-binding checks.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the member-injection set and none into getBindings, because
    // construction uses the no-arg constructor and takes no injected parameters.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // Superclass fields are filled after this class's own fields, so the whole object is injected
    // before get returns it.
    supertype.injectMembers(object);
  }
}
