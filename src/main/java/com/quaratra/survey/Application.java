/*
 * Keeps a static reference to the application object, set in its constructor, so Instance() can
 * return it; it is null until the framework constructs the application.
 */
package com.quaratra.survey;

public class Application extends android.app.Application {

	public static final String ACRA_ALL_TEST_IDS = "allTestIds";
	public static final String ACRA_TEST_ID = "testId";

	private static Application myApp;
	
    public Application() {
        myApp = this;
    }
    
    public static Application Instance() {
        return myApp;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
