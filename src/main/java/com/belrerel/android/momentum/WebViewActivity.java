package com.belrerel.android.momentum;

/**
 * The in-app browser under the name the dialog service opens it by (intent extra "url").
 * InAppBrowserActivity does all the work.
 */
public class WebViewActivity extends InAppBrowserActivity
{
}
