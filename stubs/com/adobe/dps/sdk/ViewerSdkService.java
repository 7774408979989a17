/*
 * Stand-in for com.adobe.dps.sdk.ViewerSdkService, the bound Android service of the viewer's
 * software development kit. The app only names it (and its binder) among the classes its object
 * graph may inject; no SDK functions are offered. Binding to it gives an (empty) SdkBinder.
 */
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ViewerSdkService extends Service {

	public class SdkBinder extends Binder {
	}

	private final IBinder _binder = new SdkBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
}
