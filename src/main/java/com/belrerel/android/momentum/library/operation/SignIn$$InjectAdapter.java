package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SignIn>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields marked {@code @Inject}
 * <li>Injecting the {@link MembersInjector} for the supertype
 * </ul>
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn>
    implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;
  public SignIn$$InjectAdapter() {
    // No provider key, so this adapter only injects members and never constructs a SignIn.
    // SignIn's only constructor takes arguments.
    super(null, "members/com.belrerel.android.momentum.library.operation.SignIn", false, SignIn.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", SignIn.class);
    // The supertype binding injects Operation's own @Inject fields into the same SignIn.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", SignIn.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    // The supertype is injected last, after both SignIn fields are set.
    supertype.injectMembers(object);
  }

}
