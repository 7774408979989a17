/*
 * Dagger binding that fills the two injected fields of ArticleInfoView. attach looks up the
 * executor and alert-utility bindings by key through the linker, getDependencies reports them as
 * members-injection dependencies, and injectMembers copies each binding's current value into the
 * view. attach must run before injectMembers, because both binding fields are null until then.
 */
package com.belrerel.android.momentum.folioview.view;

import com.belrerel.android.momentum.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
	private Binding<ScheduledExecutorService> _executor;
	private Binding<AlertUtils> _alertUtils;

	public ArticleInfoView$$InjectAdapter () {
		// The null provide key and the members/ key make this binding usable only for injecting
		// into an existing ArticleInfoView, not for constructing one.
		super( null, "members/com.belrerel.android.momentum.folioview.view.ArticleInfoView", false,
				ArticleInfoView.class );
	}

	@Override
	@SuppressWarnings ("unchecked")
	public void attach( Linker linker )
	{
		_executor = (Binding) linker.requestBinding(
			"java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class );
		_alertUtils = (Binding) linker.requestBinding(
				"com.belrerel.android.momentum.utils.AlertUtils", ArticleInfoView.class );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
	{
		injectMembersBindings.add( _executor );
		injectMembersBindings.add( _alertUtils );
	}

	@Override
	public void injectMembers( ArticleInfoView object )
	{
		object._executor = _executor.get();
		object._alertUtils = _alertUtils.get();
	}
}
