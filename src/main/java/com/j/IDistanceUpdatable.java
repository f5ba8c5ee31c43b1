/*
 * GameTask forwards each frame's delta and each scaled collision distance here.
 */
package com.j;

public interface IDistanceUpdatable
{
	void postUpdateMessage( long delta );
	void updateDistance(float inches);
}
