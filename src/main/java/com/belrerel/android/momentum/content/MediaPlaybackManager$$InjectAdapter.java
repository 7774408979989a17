/*
 * Supplies MediaPlaybackManager instances to a Dagger object graph. attach looks up the bindings
 * for the activity lifecycle service and the media utilities by key. getDependencies reports both
 * as member-injection dependencies. get builds an instance with the no-argument constructor and
 * fills its fields through injectMembers. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing known dependencies of MediaPlaybackManager
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager>
{
	private Binding<ActivityLifecycleService> _activityLifecycleService;
	private Binding<MediaUtils> _mediaUtils;

	/**
	 * Constructs a new binding for MediaPlaybackManager
	 */
	public MediaPlaybackManager$$InjectAdapter()
	{
		// The keys are the class name and its "members/" form. The true flag marks the binding as
		// a singleton, matching the @Singleton on the class.
		super("com.belrerel.android.momentum.content.MediaPlaybackManager", "members/com.belrerel.android.momentum.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.belrerel.android.momentum.utils.ActivityLifecycleService", MediaPlaybackManager.class);
		_mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.MediaUtils", MediaPlaybackManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		// Nothing goes into getBindings, because the constructor takes no arguments.
		injectBindings.add(_activityLifecycleService);
		injectBindings.add(_mediaUtils);
	}

	@Override
	public MediaPlaybackManager get()
	{
		MediaPlaybackManager result = new MediaPlaybackManager();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(MediaPlaybackManager object)
	{
		// The fields are assigned directly, so MediaPlaybackManager's injected fields must stay
		// non-private.
		object._activityLifecycleService = _activityLifecycleService.get();
		object._mediaUtils = _mediaUtils.get();
	}
}
