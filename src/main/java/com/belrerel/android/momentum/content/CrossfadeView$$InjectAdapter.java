/*
 * Dagger member-injection binding for CrossfadeView. attach asks the linker for the ThreadUtils
 * binding, getDependencies reports it as a members dependency, and injectMembers writes its
 * current value into the view's _threadUtils field, so attach must run before injectMembers.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView>
{
	private Binding<ThreadUtils> _threadUtils;

	public CrossfadeView$$InjectAdapter()
	{
		// The null provide key means this binding can only inject members and never constructs the
		// view, and false marks it as not a singleton.
		super(null, "members/com.belrerel.android.momentum.content.CrossfadeView", false, CrossfadeView.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", CrossfadeView.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(final CrossfadeView object)
	{
		object._threadUtils = _threadUtils.get();
	}

}
