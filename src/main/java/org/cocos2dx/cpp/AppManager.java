/*
 * Holds one lazily created shared instance carrying the install referrer, a Facebook login type
 * and the current activity.
 */
package org.cocos2dx.cpp;

public class AppManager {

	private static AppManager _instance = null;

	public String INSTALL_REFERRER = "";
	public int facebookLoginType;

	public AppActivity appActivity;

	public AppManager() {
	}

	public static synchronized  AppManager getInstance(){
		if(_instance == null)
			_instance = new AppManager();
		return _instance;
	}
}
