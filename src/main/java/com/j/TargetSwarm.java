/*
 * Holds up to 30 TrackerTarget objects. On each update it tests every target that has not pulsed
 * against a collision circle set from outside, pulses the ones it touches, and can also drift
 * every target relative to that circle's position. Only the first hit since the last resetHistory
 * stores the circle's radius and calls the circle back. The list and the movement ratio can be
 * saved to and restored from a Bundle, and the methods that change or walk the list lock the
 * instance, so update and draw never overlap a change.
 */
package com.j;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class TargetSwarm implements IAnimatable {

	private final float c_maxMovementRatio = 3.0f;
	private final float c_minMovementRatio = 0.1f;
	private final int c_maxTargets = 30;
	private final String c_targetListKey = "TARGET_LIST"; 
	private final String c_movementRatioKey = "MOVEMENT_RATIO";
	
	private ArrayList<TrackerTarget> m_targetList;
	private ICollisonCircle m_collisionCircle;
	private float m_closestTarget = -1;
	private boolean m_moveTargets = false;
	private float m_movementRatio = 1.0f;
		
	public void setCollisionCircle(ICollisonCircle collisionCircle) {
		m_collisionCircle = collisionCircle;
	}
	
	public TargetSwarm() {
		m_targetList = new ArrayList<TrackerTarget>(); 
	}
	
	public synchronized void saveState(Bundle target) {		
		target.putParcelableArrayList(c_targetListKey, m_targetList);
		target.putFloat(c_movementRatioKey, m_movementRatio);
	}
	
	public synchronized void restoreState(Bundle source) {
		m_targetList = source.getParcelableArrayList(c_targetListKey);
		// getFloat returns 0 when the key is absent, which the check below replaces with 1.0.
		m_movementRatio = source.getFloat(c_movementRatioKey);
		
		if(Float.compare(m_movementRatio, 0) == 0) {
			//Bundle should'nt contain invalid value, set to a start default
			m_movementRatio = 1.0f;
		}		
	}
	
	public synchronized void addTarget(Point position) {
		
		//TODO: Random positions?
		if(canAddTargets()) {		
			TrackerTarget target = new TrackerTarget(position);
			m_targetList.add(target);
		}
	}
	/**
	 * Whether another target can be added to the list.
	 */
	public boolean canAddTargets() {
		return m_targetList.size() < this.c_maxTargets;
	}
	/**
	 * Reset current available targets on list.
	 */
	public synchronized void resetTargets() {
		m_targetList.clear();
	}
	
	public boolean getMovingTargets() {
		return m_moveTargets;
	}
	
	public void setMovingTargets(boolean moveTargets) {
		m_moveTargets = moveTargets;
	}
	
	public void modifyMovementRatio(float delta) {		
		m_movementRatio += delta;
		
		// Clamps to 0.1–3.0, e.g. 2.8 plus 0.5 gives 3.0 and 0.2 minus 0.5 gives 0.1.
		m_movementRatio = Math.max(Math.min(m_movementRatio,c_maxMovementRatio),c_minMovementRatio);
	}
	
	public boolean canDecrementMovementRatio() {
		return m_movementRatio < c_maxMovementRatio;
	}	

	public boolean canIncrementMovementRatio() {
		return m_movementRatio > c_minMovementRatio;
	}
	
	public synchronized void resetHistory() {
		
		for (Iterator<TrackerTarget> iterator = m_targetList.iterator(); iterator.hasNext();) {
			TrackerTarget target = iterator.next();
			
			target.resetHistory();
		}
		
		// -1 marks that no hit has been recorded yet, which lets the next collision call
		// collidedCallback again.
		m_closestTarget = -1;
	}
	
	@Override
	public synchronized void update(long delta) {
		for (Iterator<TrackerTarget> iterator = m_targetList.iterator(); iterator.hasNext();) {
			TrackerTarget target = iterator.next();
			
			if(m_collisionCircle != null) {
				if(!target.hasPulsated() && Collision.circleIntersect(target, m_collisionCircle)) {
					//Trigger pulse animation
					target.triggerPulsate();
					
					//Only interested in the first collision, lazy way out
					if(m_closestTarget < 0) {
						// Records the circle's radius at the first hit; with the check above, the
						// callback runs at most once per history reset.
						m_closestTarget = m_collisionCircle.getRadius();
						m_collisionCircle.collidedCallback(target);
					}
				}
				
				if(m_moveTargets) {
					// The ratio scales how long each move takes inside TrackerTarget.
					target.addMovement(m_collisionCircle.getPosition(), m_movementRatio);
				}
			}
			
			target.update(delta);
		}
	}

	@Override
	public synchronized void draw(Canvas c) {
		for (Iterator<TrackerTarget> iterator = m_targetList.iterator(); iterator.hasNext();) {
			TrackerTarget target = iterator.next();
			
			target.draw(c);
		}		
	}

}
