/*
 * A target dot that the swarm can pulse once per history and drift around, and that can be written
 * to and rebuilt from a Parcel. A pulse runs a 450 ms AnimatedCircle animation and sets a flag
 * that stays until resetHistory. A move interpolates from a start point to a target point over a
 * set duration, and a NaN target means no move is running. addMovement plans a move only when none
 * is running, update advances it and clears the target on arrival, and the circle's own animation
 * is advanced after that.
 */
package com.j;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.replica.replicaisland.Lerp;

public class TrackerTarget implements IAnimatable, ICollisonCircle, Parcelable {

	private final float c_maxRadius = 20.0f;
	private final float c_alphaThreshold = 200.0f/30;
	private final long c_pulseTimeMs = 450;
	private long c_fixedDuration = 2000;
	
	//Movement member data
	private float m_startingX = Float.NaN;
	private float m_startingY = Float.NaN;
	private float m_targetX = Float.NaN;
	private float m_targetY = Float.NaN;
	private long m_currentDuration = 0;
	private long m_totalDuration = 1000;
	private boolean m_hasPulsated = false;
	
	private AnimatedCircle m_circle;
	private Paint m_paint;
	
	/**
	 * Used when a Bundle rebuilds the saved target list.
	 */
	public static final Parcelable.Creator<TrackerTarget> CREATOR = new Parcelable.Creator<TrackerTarget>() {
		public TrackerTarget createFromParcel(Parcel in) {
			return new TrackerTarget(in);
		}
	
		public TrackerTarget[] newArray(int size) {
			return new TrackerTarget[size];
		}
	};	
	
	public TrackerTarget(Point position) {

		init();
		m_circle.setPosition(position);
	}
	
	public TrackerTarget(Parcel in) {
		// init must run first so that the circle exists before the parcel sets its position.
		init();
		deserializeFromParcel(in);
	}
	
	public boolean hasPulsated() {
		// Also true while an animation is still running, so the swarm cannot retrigger a target
		// mid-pulse, even right after resetHistory.
		return m_hasPulsated || m_circle.isAnimating();
	}
	
	public void resetHistory() {
		m_hasPulsated = false;
	}
	
	private void init() {
		
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setColor(Color.WHITE);
        m_paint.setStrokeWidth(1.0f);
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        m_circle = new AnimatedCircle(m_paint);  
	}
	
	public Point getPosition() {		
		return m_circle.getPosition();
	}

	public float getRadius() {
		return c_alphaThreshold;
	}

	public void collidedCallback(ICollisonCircle other) {
	}	
	
	public void triggerPulsate() {
		if(!m_circle.isAnimating() && !m_hasPulsated) {
			//Trigger pulse animation or do work with callback
        	m_circle.initAnimation(c_maxRadius, c_alphaThreshold, c_pulseTimeMs);
        	m_hasPulsated = true;
		}		
	}

	public void addMovement(Point focalPoint, float ratio) {
		//A NaN target means no movement is in progress
		if(Float.compare(m_targetX, Float.NaN) == 0) {				
			Point currentPosition = m_circle.getPosition();
			
			m_startingX = currentPosition.x;
			m_startingY = currentPosition.y;
			
			//Some % of them moving toward the target point, others fixed in a random random direction
	        boolean towardsTarget = Math.random() > 0.7f;
	                
	        if(towardsTarget) {
	        	// Steps a tenth of the way toward the focal point, e.g. from (100,100) toward
	        	// (200,50) the offset is (10,-5), and the target becomes (110,95) once the start
	        	// is added below.
	        	m_targetX = (focalPoint.x - currentPosition.x) * 0.10f;
	            m_targetY = (focalPoint.y - currentPosition.y) * 0.10f;
	        } else {
	        	//Small random multiplier for the target X and Y
	            m_targetX = ((float)Math.random() * 2.0f - 1.0f) * 8.0f;
	            m_targetY = ((float)Math.random() * 2.0f - 1.0f) * 8.0f;
	        }
	        
	        m_targetX += m_startingX;
	        m_targetY += m_startingY;
	        
	        // Restarts the interpolation clock; with ratio 1.5 the move lasts 3000 ms.
	        m_currentDuration = 0;
	        
	        //Adjust lerp length by ratio
	        m_totalDuration = (long)(c_fixedDuration * ratio);
		}
	}

	public void update(long delta) {
		//Any non-NaN target compares below NaN, so this runs only while moving
        if(Float.compare(m_targetX, Float.NaN) < 0) {
        	m_currentDuration += delta;
       	
        	float x = Lerp.lerp(m_startingX, m_targetX, m_totalDuration, m_currentDuration);
        	float y = Lerp.lerp(m_startingY, m_targetY, m_totalDuration, m_currentDuration);
        	
        	// Coordinates are truncated to whole pixels each step, while the stored start and
        	// target floats keep their fractional parts.
        	m_circle.setPosition(new Point((int)x,(int)y));
        	
        	// The move ends only when both axes equal the target exactly; resetting to NaN lets
        	// addMovement plan the next move.
        	if( Float.compare(x,m_targetX) == 0 && Float.compare(y, m_targetY) == 0 ) {
        		//Invalidate target
        		m_targetX = Float.NaN;
        		m_targetY = Float.NaN;
        	}
        }
                
		m_circle.update(delta);
	}

	public void draw(Canvas c) {
		m_circle.draw(c);

	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match deserializeFromParcel, because a Parcel is read back in
		// sequence.
		Point position = m_circle.getPosition();
		
		dest.writeInt(position.x);
		dest.writeInt(position.y);
		dest.writeFloat(m_startingX);
		dest.writeFloat(m_startingY);
		dest.writeFloat(m_targetX);
		dest.writeFloat(m_targetY);
		dest.writeLong(m_currentDuration);
		dest.writeLong(m_totalDuration);
		// The boolean is written as an int, 1 for true.
		dest.writeInt(m_hasPulsated ? 1 : 0);		
	}
	
	private void deserializeFromParcel(Parcel in) {
		
		int x = in.readInt();
		int y = in.readInt();
		
		this.m_circle.setPosition(new Point(x,y));
		this.m_startingX = in.readFloat();
		this.m_startingY = in.readFloat();
		this.m_targetX = in.readFloat();
		this.m_targetY = in.readFloat();
		this.m_currentDuration = in.readLong();
		this.m_totalDuration = in.readLong();
		this.m_hasPulsated = in.readInt() == 1;
	}
}
