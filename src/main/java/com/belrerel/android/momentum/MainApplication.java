package com.belrerel.android.momentum;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.persistence.UpgradeHelper;
import com.belrerel.android.momentum.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Main application object which set up the Dagger object graph.
 */
public class MainApplication extends Application
{	
	/**
	 * These statics are null until onCreate runs. Calling getAppContext or getResourceString
	 * earlier fails.
	 */
	private static Context _context;
	private static Activity _currentActivity;
	private static MainApplication _application;
	public static final Version VIEWER_VERSION = new Version(32, 5, 4);
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
	
	@Override
	public void onCreate() {
	    // The statics are set before init(), so code run during graph creation, static injection
	    // or the upgrade can already reach them.
	    _context = getApplicationContext();
	    _application = this;
	    // init() runs before super.onCreate(), so the viewer upgrade finishes first.
	    init();
	    super.onCreate();
	}
	
	private ObjectGraph _graph;
	
	/**
	 * The order matters. The graph must exist before statics are injected, and the upgrade pulls
	 * UpgradeHelper from that same graph.
	 */
	protected void init() {
		
		//Create the Dagger object graph from the application modules
		_graph = ObjectGraph.create(getModules().toArray());
		
		//Inject Static instances
		_graph.injectStatics();
		
		// Upgrade the viewer
		getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
	}

	/**
	 * Subclasses can override this to supply other modules to the graph.
	 */
	protected List<Object> getModules() 
	{
		return Arrays.<Object>asList(
			new ApplicationModule(this)
		);
	}
	/**
	 * Gets applications context globally
	 * 
	 * @return - The current context of the application
	 */
	public static Context getAppContext() {
		return _context;
	}
	
	/**
	 * Gets the current activity globally
	 * 
	 * @return - The current activity
	 */
	public static Activity getCurrentActivity() {
		return _currentActivity;
	}
	
	/**
	 * Allows the current activity to be set globally
	 * 
	 * @param currentActivity - A reference to the current activity
	 */
	public static void setCurrentActivity(Activity currentActivity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        // The activity stays referenced until the next call replaces it.
        _currentActivity = currentActivity;
    }
	
	/**
	 * Allows the application itself to be received statically
	 * 
	 * @return - The application instance
	 */
	public static MainApplication getApplication() {
		return _application;
    }
	
	/**
	 * id must name a string resource, and the application must already be created.
	 */
	public static String getResourceString(int id)
	{
		return getAppContext().getResources().getString(id);
	}
	
	/**
	 * Null until init() has run.
	 */
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
