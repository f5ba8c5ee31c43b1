/*
 * Animates a circle that grows from radius 0 to a target radius over a set duration and fades out
 * while crossing an outer band, and exposes its current radius and position as a collision circle.
 * initAnimation starts a run and is ignored while one is in progress; update advances radius and
 * alpha by elapsed time, and draw renders only while visible. The paint passed in is the one whose
 * alpha is changed.
 */
package com.j;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.replica.replicaisland.Lerp;

public class AnimatedCircle implements IAnimatable, ICollisonCircle
{
	private long		m_elapsedTime;
	private long 		m_duration;
	private float 		m_radius;
	private float		m_targetRadius;
	private boolean		m_animate;
	private boolean		m_visible;
	private Paint		m_paint;
	private Point		m_position;
	
	/**
	 * Elapsed and total time of the fade; -1 in m_alphaDuration means the fade has not started in
	 * this run.
	 */
	private long 		m_alphaTime;
	private long		m_alphaDuration;
	/**
	 * Radius at which fading begins, the target radius minus the inset.
	 */
	private float		m_alphaFadethreshold;
	

	public AnimatedCircle(Paint paint)
	{
		m_elapsedTime = 0;
		m_duration = 0;
		m_alphaTime = -1;
		m_alphaDuration = -1;
		m_radius = 0.0f;
		m_targetRadius = 0.0f;
		m_animate = false;
		m_alphaFadethreshold = 0.0f;
		m_visible = false;
		m_paint = paint;
		m_position = new Point(0, 0);
	}
	
	@Override
	public float getRadius()
	{
		return m_radius;
	}

	@Override
	public Point getPosition()
	{
		return m_position;
	}

	@Override
	public void collidedCallback(ICollisonCircle other)
	{
	}
	
	public void setPosition( Point position )
	{
		m_position = position;
	}

	public boolean isAnimating()
	{
		return m_animate;
	}

	public void initAnimation( float radius, float insetRadius, long duration )
	{
		if(m_animate == false)
		{
			m_targetRadius = radius;
			m_alphaFadethreshold = radius - insetRadius;
			
			// Resets alpha, since a previous run leaves it faded out.
			m_paint.setAlpha( 255 );
			
			m_duration = duration;
			m_alphaDuration = -1;
			
			m_elapsedTime = 0;
			m_radius = 0.0f;
			
			m_animate = true;
			m_visible = true;
		}
	}

	@Override
	public void update(long delta)
	{
		if(m_animate)
		{
			m_elapsedTime += delta;
			m_radius = Lerp.lerp( 0.0f, m_targetRadius, m_duration, m_elapsedTime );
			
			if( m_radius >= m_alphaFadethreshold )
			{
				if( m_alphaDuration < 0 )
				{
					// The fade gets exactly the remaining grow time, so alpha reaches 0 as growth
					// ends; if the radius reaches 80 at 800 ms of 1000, the fade lasts 200 ms.
					m_alphaDuration = m_duration - m_elapsedTime;
					m_alphaTime = 0;
				}
				
				m_alphaTime += delta;
				int alpha = (int)Lerp.lerp( 255, 0, m_alphaDuration, m_alphaTime );
				m_paint.setAlpha( alpha );
			}
			
			if( m_elapsedTime >= m_duration )
			{
				// The run ends and the circle is hidden, so draw stops rendering it.
				m_animate = false;
				m_visible = false;
			}
		}
		
	}

	@Override
	public void draw(Canvas c)
	{
		if(m_visible)
		{
			c.drawCircle( m_position.x, m_position.y, m_radius, m_paint );
		}
	}


}
