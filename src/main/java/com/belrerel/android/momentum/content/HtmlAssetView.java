/*
 * Web view that shows one HTML asset. It loads the asset's URI with content scaled to fit, an
 * opaque background and user interaction on. It starts with itself as a blocker on its lifecycle
 * delegate, and can jump to a named anchor by running a script. An optional analytics tracker is
 * told the content and view heights once, on the first invalidate where both are positive, and
 * receives the vertical offset on every scroll.
 */
package com.belrerel.android.momentum.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.CalledFromWrongThreadException;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	ThreadUtils _threadUtils;
	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	private AnalyticsFolioController _analyticsContentTracker;
	/**
	 * Armed by setAnalyticsContentTracker and cleared after the single height report or on detach.
	 */
	private boolean _shouldNotifyContentHeightChanges;

	public HtmlAssetView(final Context context, final Asset asset, final LoadPriority.ContentType contentType, final String namedAnchor, final boolean readingApiEnabled, final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService)
	{
		super(context, "HTMLArticle", activityLifecycleService);

		// A missing asset or asset size is rejected here, before any field is set.
		if (asset == null)
		{
			throw new IllegalArgumentException("Asset is null");
		}

		if (asset.size == null)
		{
			throw new IllegalArgumentException("Asset size is null");
		}

		_asset = asset;
		_contentType = contentType;
		_namedAnchor.set(namedAnchor);

		_uri = _asset.uri;

		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);

		setReadingApiEnabled(readingApiEnabled);
	}

	@Override
	public void setViewportWhenScaled(final Rect viewportViewRect, final boolean isSubViewScaling)
	{
	}

	/**
	 * Sets window.location.hash, where a null anchor becomes the text null through String.valueOf.
	 * Before KitKat there is no evaluateJavascript, so a javascript: URL is loaded instead. Throws
	 * off the UI thread.
	 */
	@SuppressLint("NewApi")
	public void navToNamedAnchor(final String anchor)
	{
		if (!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}

		// quote the anchor as a JavaScript string literal so it cannot break out of the script
		final String script = "window.location.hash=" + JSONObject.quote(String.valueOf(anchor)) + ";";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			loadUrl("javascript:" + script);
		}
		else
		{
			evaluateJavascript(script, null);
		}
	}

	public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker, final boolean shouldNotifyContentHeightChanges)
	{
		_analyticsContentTracker = analyticsContentTracker;
		_shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
	}

	/**
	 * Reports heights at most once per call to setAnalyticsContentTracker. Zero heights from a
	 * page not yet laid out are ignored, and the flag is cleared before reporting. For example,
	 * content 3000 and view 800 are sent once, then never again.
	 */
	@Override
	public void invalidate()
	{
		super.invalidate();
		if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges)
		{
			final int contentHeight = getContentHeight();
			final int viewHeight = getHeight();
			if (contentHeight > 0 && viewHeight > 0)
			{
				_shouldNotifyContentHeightChanges = false;
				_analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewHeight);
			}
		}
	}

	/**
	 * Passes the new vertical scroll offset to the tracker on every scroll while one is set.
	 */
	@Override
	public void onScrollChanged(final int newX, final int newY, final int oldX, final int oldY)
	{
		super.onScrollChanged(newX, newY, oldX, oldY);
		if (_analyticsContentTracker != null)
		{
			_analyticsContentTracker.markPageViewedForHtmlContent(newY);
		}
	}

	/**
	 * Drops the tracker and cancels any pending height report.
	 */
	public void detachAnalyticsContentTracker()
	{
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}

}
