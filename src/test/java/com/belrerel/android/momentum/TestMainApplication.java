package com.belrerel.android.momentum;

import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric runs the app as this class (named "Test" + the manifest's application class) in
 * every test. Tests of one JVM share the app's statics, and OrmLite's OpenHelperManager keeps
 * the first test's database helper (which counts itself in a static), so later tests would read and write an earlier test's
 * database. This forgets that helper and the entities' static DAOs before the app starts.
 */
public class TestMainApplication extends MainApplication {
	@Override
	public void onCreate() {
		OpenHelperManager.setHelper(null);
		try {
			Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
			count.setAccessible(true);
			((AtomicInteger) count.get(null)).set(0);
			AppTestSupport.forgetStaticDaos();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
