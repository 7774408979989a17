/*
 * Shows a web page inside the app, with back, forward, stop/reload and open-externally buttons
 * placed in the activity's action bar. onCreateView builds the WebView once, configures it and
 * loads the URL taken from the hosting activity's intent; later calls reuse the same view tree. A
 * WebChromeClient callback feeds load progress to updateProgress and refreshes the navigation
 * buttons, so the button states follow the WebView. Pause, resume and destroy are passed on to the
 * WebView, each guarded because the WebView is null until the view is first created.
 */
package com.belrerel.android.momentum.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.web.WebViewUtils;

import javax.inject.Inject;

/**
 * In-App Web Browsing Fragment
 */
public class InAppBrowserFragment extends Fragment {
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;

    /**
     * Create an instance of the InAppBrowserFragment.
     */
    public InAppBrowserFragment() {
        // The fields are injected here from the application's graph, so they are set before any
        // lifecycle callback runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Release resources associated with the Fragment. Loads "about:blank" into
     * the WebView so that related resources are released.
     */
    @Override
    public void onDestroy() {
        if (_webView != null) {
            // The blank page is loaded before super.onDestroy. The null check covers a fragment
            // whose view was never created.
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    /**
     * Create the view for the InAppBrowserFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view built earlier is reused, so the WebView keeps its page and history. It must first
        // be removed from its old parent, because Android throws when a view that still has a
        // parent is added to another.
        if (_containerView != null) {
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // The action bar's custom view is inflated again on every call, so the button fields
            // always point at the views now shown.
            updateActionBar(inflater);

            return _containerView;
        }

        // Inflated without a parent; the fragment manager attaches the returned view.
        _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_inappbrowser, null);
        _webView = (WebView) _containerView.findViewById(R.id.webview);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.progress);

        // _webView must already be assigned here, because updateActionBar reads the WebView's
        // history and progress.
        updateActionBar(inflater);
        _webViewUtils.applyViewerConfig(_webView);
        // Allows the application to scale its content to the WebView.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        // Allow web pages to change their own scale.
        _webView.getSettings().setSupportZoom(true);
        // Show the zoom controls.
        _webView.getSettings().setBuiltInZoomControls(true);
        // Don't draw the built-in zoom controls.
        _webView.getSettings().setDisplayZoomControls(false);
        // Each fragment gets its own new client from the shared factory.
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        // The URL comes from the "url" extra of the activity's intent, not from fragment
        // arguments, and is kept in _url.
        _url = getActivity().getIntent().getExtras().getString("url");
        _webView.loadUrl(_url);

        return _containerView;
    }

    /**
     * Updates the action bar for the InAppBrowserFragment, including the
     * back, forward, refresh, and open externally actions.
     * @param inflater Inflates the layout for the actionbar.
     */
    private void updateActionBar(LayoutInflater inflater) {
        ActionBar actionBar = getActivity().getActionBar();
        // The mask limits each call to one flag: show-home is cleared, then show-title, and the
        // other display options stay as they were.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);
        // A fresh custom view is inflated on each call, so the buttons are looked up again and
        // their listeners attached again.
        View view = inflater.inflate(R.layout.actionbar_inappbrowser, null);
        actionBar.setCustomView(view);

        _backButton = (ImageButton) view.findViewById(R.id.back);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) view.findViewById(R.id.forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) view.findViewById(R.id.cancelrefresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // Syncing with the WebView's current progress sets the cancel/refresh icon right away. For
        // example, a reused view whose page already finished reports 100 and shows the refresh
        // icon.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) view.findViewById(R.id.openexternally);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
     * Updates the navigation buttons based on the current index of the
     * history stack.
     */
    private void updateNavigationButtons() {
        // Each button is enabled only when the WebView's history has an entry in that direction.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * Updates the progress based on the current progress of the loading Web
     * content.
     * @param progress Progress value.
     */
    private void updateProgress(int progress) {
        // Only update the UI if the fragment is attached.
        // This prevents exceptions from trying to call getResources() when the
        // fragment isn't attached.
        if (!isAdded()) {
            return;
        }

        // Worked example: a load reports 10, 60, then 100. At 10 the bar is gone, so it is shown
        // and the button becomes cancel. 60 only moves the bar. 100 hides the bar and turns the
        // button into refresh.
        if (progress < 100 && _progressBar.getVisibility() == ViewGroup.GONE) {
            _progressBar.setVisibility(ViewGroup.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.cancel));
        }

        _progressBar.setProgress(progress);

        if (progress == 100) {
            _progressBar.setVisibility(ViewGroup.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.refresh));
        }
    }

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One button means stop while loading and reload once progress reaches 100, matching
            // the icon set by updateProgress.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // The buttons are refreshed right after navigating, and the chrome client refreshes
            // them again as the new page loads.
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the page currently shown, not the first URL kept in _url, to the external
            // handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Called by the WebView as loading advances; both updates act on the action bar
            // buttons bound most recently.
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused after the fragment's own pause. The null check covers a fragment
        // paused before onCreateView ran.
        if(_webView != null)
            _webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(_webView != null)
            _webView.onResume();
    }
}
