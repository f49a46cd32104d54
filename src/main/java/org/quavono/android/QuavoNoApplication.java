/*
 * Application subclass whose onCreate only calls the platform default.
 */
package org.quavono.android;

import android.app.Application;

public class QuavoNoApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
