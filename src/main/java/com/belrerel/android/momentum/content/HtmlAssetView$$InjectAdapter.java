/*
 * Dagger member-injection binding for HtmlAssetView. attach requests bindings for the three
 * injected fields plus the members binding of DpsAbstractWebView, and getDependencies reports all
 * four. injectMembers sets the fields, then delegates to the supertype binding so the superclass's
 * injected members are filled too. attach must run first, since the bindings are null until then.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView>
{
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<DpsAbstractWebView> supertype;

	public HtmlAssetView$$InjectAdapter()
	{
		// The null provide key makes this a members-only binding that never constructs the view;
		// false marks it as not a singleton.
		super(null, "members/com.belrerel.android.momentum.content.HtmlAssetView", false, HtmlAssetView.class);
	}

	@Override
	public void attach(final Linker linker)
	{
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", HtmlAssetView.class);
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", HtmlAssetView.class);

		{
			// The superclass is requested by its members key, with mustHaveInjections off so it
			// need not declare injected fields of its own.
			final Binding<DpsAbstractWebView> ts = (Binding<DpsAbstractWebView>)linker.requestBinding("members/com.belrerel.android.momentum.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
			supertype = ts;
		}
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(final HtmlAssetView object)
	{
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		object._networkUtils = _networkUtils.get();
		object._threadUtils = _threadUtils.get();
		// Runs after this class's own fields are set, so superclass injection comes last.
		supertype.injectMembers(object);
	}
}
