/*
 * Draws a sonar ring made of two AnimatedCircle objects centred on one focal point and restarts
 * them each time they finish. Each update first restarts any circle that has stopped, calling the
 * listener's pulseFinished when the outer one ends, then advances both circles by the elapsed
 * time. The outer circle's radius and position serve as the collision shape, and a collision
 * passes that current radius to the listener.
 */
package com.j;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class SonarPulse implements IAnimatable, ICollisonCircle {
	
	private final float c_alphaThreshold = 40.0f;
	private final long c_pulseTimeMs = 750;
	private final float c_maxRadius;
	
	private Paint m_outerCirclePaint;
	private Paint m_innerCirclePaint;
	private AnimatedCircle m_outerCircle;
	private AnimatedCircle m_innerCircle;
	private IPulseNotifyListener m_pulseListner;

	/**
	 * maxRadius is the size each ring grows to in every cycle.
	 */
	public SonarPulse(Point focalPoint, float maxRadius) {
		this.c_maxRadius = maxRadius;
		
		m_outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_outerCirclePaint.setColor(Color.WHITE);
        m_outerCirclePaint.setStrokeWidth(3.0f);
        m_outerCirclePaint.setStyle(Paint.Style.STROKE);
        
        m_innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_innerCirclePaint.setColor(Color.LTGRAY);
        m_innerCirclePaint.setStrokeWidth(6.0f);
        m_innerCirclePaint.setStyle(Paint.Style.STROKE);
		
		m_outerCircle = new AnimatedCircle(m_outerCirclePaint);
		m_innerCircle = new AnimatedCircle(m_innerCirclePaint);
        
        m_outerCircle.setPosition(focalPoint);
        m_innerCircle.setPosition(focalPoint);

	}
	
	public void setListener(IPulseNotifyListener pulseListner) {
		m_pulseListner = pulseListner;
	}
	
	@Override
	public float getRadius() {
		return m_outerCircle.getRadius();
	}

	@Override
	public Point getPosition() {
		return m_outerCircle.getPosition();
	}

	@Override
	public void collidedCallback(ICollisonCircle other) {
		if(m_pulseListner != null) {
			// Reports how far the ring had grown when the hit happened.
			m_pulseListner.pulseCollided(this.getRadius());
		}
	}

	@Override
	public void update(long delta) {
		//Both animations always in sync
		if(!m_outerCircle.isAnimating()) {
			if(m_pulseListner != null) {
				m_pulseListner.pulseFinished();
			}
			
			// The listener gets pulseFinished once per ended cycle, before both circles restart.
			m_outerCircle.initAnimation(c_maxRadius, c_alphaThreshold, c_pulseTimeMs);
		}
		
		if(!m_innerCircle.isAnimating()) {
			m_innerCircle.initAnimation(c_maxRadius, c_alphaThreshold, c_pulseTimeMs);
		}
		
		m_outerCircle.update(delta);
		m_innerCircle.update(delta);
	}

	@Override
	public void draw(Canvas c) {
		//Draw inner first
		m_innerCircle.draw(c);
		m_outerCircle.draw(c);
	}

}
