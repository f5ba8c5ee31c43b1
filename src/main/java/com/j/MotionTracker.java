/*
 * Application subclass holding a static reference to itself; onCreate throws on a second instance,
 * and getInstance returns null before onCreate runs.
 */
package com.j;

import android.app.Application;

public class MotionTracker extends Application
{
	private static MotionTracker singleton = null;
	
	public static MotionTracker getInstance()
	{
		return singleton;
	}
	
    @Override
    public final void onCreate()
    {
        super.onCreate();
        if( singleton != null )
        {
        	throw new RuntimeException("Attempting to create two instances of Application Singleton!");
        }
        singleton = this;
    }
}
