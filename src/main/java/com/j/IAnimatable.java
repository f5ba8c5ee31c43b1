/*
 * Per-frame contract: advance by elapsed milliseconds, then draw onto a canvas.
 */
package com.j;

import android.graphics.Canvas;

public interface IAnimatable
{
	void update(long delta);
	void draw(Canvas c);
}
