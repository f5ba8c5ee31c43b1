/*
 * Circle shape read by Collision.circleIntersect, with a callback for hits.
 */
package com.j;

import android.graphics.Point;

public interface ICollisonCircle
{
	float getRadius();
	Point getPosition();
	void collidedCallback(ICollisonCircle other);
}
