/*
 * Distance readout: store a whole-number distance, then update it each frame.
 */
package com.j;

public interface IDistanceDisplay
{
	void setDistance( long distance );
	void update(long delta);
}
