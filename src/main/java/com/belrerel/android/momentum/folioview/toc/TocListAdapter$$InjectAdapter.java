/*
 * Dagger members-injection binding that fills TocListAdapter's injected ThreadUtils field. The
 * linker calls attach to resolve the ThreadUtils binding, getDependencies reports it, and
 * injectMembers then copies the provided instance into the adapter's package-private field, so
 * attach must run before any injection.
 */
package com.belrerel.android.momentum.folioview.toc;

import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for destinations of @Inject annotations.
 *
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter>
{
	private Binding<ThreadUtils> _threadUtils;

	public TocListAdapter$$InjectAdapter()
	{
		super(null, "members/com.belrerel.android.momentum.folioview.toc.TocListAdapter", false, com.belrerel.android.momentum.folioview.toc.TocListAdapter.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", com.belrerel.android.momentum.folioview.toc.TocListAdapter.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(TocListAdapter tocListAdapter)
	{
		// Runs during the adapter's constructor, before it subscribes to list signals that post
		// through this object.
		tocListAdapter._threadUtils = _threadUtils.get();
	}
}
