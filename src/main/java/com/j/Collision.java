/*
 * Tests two circles for overlap by comparing squared centre distance with the squared sum of
 * radii, avoiding a square root; circles that only touch do not count.
 */
package com.j;

import android.graphics.Point;

public class Collision
{
	public static boolean circleIntersect( ICollisonCircle circleA, ICollisonCircle circleB )
	{
		boolean collision = false;
		float dx, dy;
		
		float radiiMax = circleA.getRadius() + circleB.getRadius();
		Point positionA = circleA.getPosition();
		Point positionB = circleB.getPosition();
		
		dx = positionA.x - positionB.x;
		dy = positionA.y - positionB.y;
		collision = ( (radiiMax * radiiMax) > (dx * dx)+(dy * dy) );
		
		return collision;
	}
}
