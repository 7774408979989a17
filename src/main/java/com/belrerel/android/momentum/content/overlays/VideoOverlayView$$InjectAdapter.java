/*
 * Supplies the five injected fields of VideoOverlayView from the Dagger object graph. The linker
 * first calls attach, which looks up one binding per field by the fully qualified name of the
 * field's type. getDependencies then reports those bindings so the graph can link them.
 * injectMembers finally takes a value from each binding and writes it into a view instance, so it
 * relies on attach having run first, since the binding fields are only set there.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the {@code @Inject} fields of {@code VideoOverlayView}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
	/**
	 * Each field holds the binding for the view field of the same name, and all stay null until
	 * attach runs.
	 */
	private Binding<FolioViewGestureDetector>	_gestureDetector;

	private Binding<FolioViewModel>				_folioViewModel;
	private Binding<BackgroundExecutor>			_executor;

	private Binding<MediaPlaybackManager>		_mediaManager;

	private Binding<ThreadUtils>				_threadUtils;

	/** Creates a new binding to {@code VideoOverlayView} members. */
	public VideoOverlayView$$InjectAdapter() {
		// The null provide key together with the members key makes this binding inject into an
		// existing instance rather than construct one, and false marks it as not a singleton.
		super(null, "members/com.belrerel.android.momentum.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
				"com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);

		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel",
				VideoOverlayView.class);

		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
				VideoOverlayView.class);

		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.belrerel.android.momentum.content.MediaPlaybackManager",
				VideoOverlayView.class);

		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils",
				VideoOverlayView.class);

	}

	/**
	 * Used internally obtain dependencies.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into the members-injection set and none into the get set, because the
		// adapter never provides an instance itself.
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_threadUtils);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance.
	 */
	@Override
	public void injectMembers(VideoOverlayView object) {
		// The target fields are package-private, which lets this adapter in the same package
		// assign them directly.
		object._gestureDetector = _gestureDetector.get();
		object._folioViewModel = _folioViewModel.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
	}
}
