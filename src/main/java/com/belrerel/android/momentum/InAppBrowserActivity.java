package com.belrerel.android.momentum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrerel.android.momentum.utils.DpsFragmentActivity;
import com.belrerel.android.momentum.webview.InAppBrowserFragment;

/**
 * The browser activity used to host the InAppBrowserFragment.
 */
public class InAppBrowserActivity extends DpsFragmentActivity
{
	/**
	 * Null until a fragment is added or restored. onSaveInstanceState skips saving while it is
	 * null.
	 */
	private Fragment _fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Inflate the browser layout.
		setContentView(R.layout.activity_inappbrowser);

		// If there is no saved instance state, add the browser fragment. Otherwise
		// retrieve the old fragment at restart.
		if (savedInstanceState == null)
		{
			addFragment();
		}
		else
		{
			final FragmentManager fragmentManager = getSupportFragmentManager();
			// The key must match the one used in onSaveInstanceState, or the saved fragment is not
			// found.
			_fragment = fragmentManager.getFragment(savedInstanceState, "browser_fragment");
			
			if (_fragment == null)
			{
				// Nothing was saved, for example because the fragment was null at save time.
				// Adding a fresh one keeps the container from staying empty.
				addFragment();
			}
		}
	}
	
	/**
	 * Creates a new InAppBrowserFragment and adds it.
	 */
	private void addFragment()
	{
		// Create a new InAppBrowserFragment and add it.
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();;
		_fragment = new InAppBrowserFragment();
		_fragment.setRetainInstance(true);
		// The tag equals the saved-state key, but restoration goes through putFragment and
		// getFragment, not a tag lookup.
		ft.add(R.id.inappbrowser_container, _fragment, "browser_fragment");
		ft.commit();
	}
	
	
    /**
     * Saves the instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The browser fragment is retained by default.
        if (_fragment != null)
        {
        	final FragmentManager fragmentManager = getSupportFragmentManager();
        	fragmentManager.putFragment(savedInstanceState, "browser_fragment", _fragment);
        }
    }
}
