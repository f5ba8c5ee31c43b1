/*
 * Interpolates linearly from start to target over duration.
 */
package com.replica.replicaisland;

/**
 * Stand-in for an outside helper that no package registry serves, written from this app's
 * callers: linear interpolation over time.
 */
public class Lerp
{
	/**
	 * A straight line from start to target; exactly target once timeSinceStart reaches duration,
	 * which also covers a duration of zero or less.
	 */
	public static float lerp( float start, float target, float duration, float timeSinceStart )
	{
		if( timeSinceStart >= duration )
		{
			return target;
		}
		return start + (target - start) * (timeSinceStart / duration);
	}
}
