/*
 * GameTask receives these when a pulse ends or collides at a distance.
 */
package com.j;

public interface IPulseNotifyListener
{
	void pulseFinished();
	void pulseCollided(float distance);
}
