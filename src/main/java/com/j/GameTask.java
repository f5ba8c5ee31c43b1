/*
 * Runs a frame thread that updates and draws a rotating sonar display, turning it to follow the
 * device heading from sensor callbacks. Each loop computes the time since the last frame, advances
 * the pulse, target swarm and distance listener, then draws under the surface holder's lock, the
 * same lock setSurfaceSize takes while replacing bitmaps and the pulse. Sensor readings become a
 * pending rotation that doDraw animates onto the heading. Pulse events come back through the
 * listener callbacks to play sounds and report distance. setSurfaceSize must run before a pulse
 * exists.
 */
package com.j;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.replica.replicaisland.Lerp;

import java.util.LinkedList;
import java.util.Queue;

public class GameTask extends Thread implements IPulseNotifyListener, SensorEventListener
{
	private static final String c_movementEnabledFlag = "MOVEMENT_ENABLED";
	/**
	 * Divided by a collision distance to choose the bleep playback speed.
	 */
	private static final float  c_bleepThreshold = 100.0f;
	/**
	 * Number of small heading changes averaged before one is applied.
	 */
	private static final int	c_headingCount = 25;
	private long m_lastFrameTime = 0;
	private int m_canvasHeight = 1;
	private int m_canvasWidth = 1;
	private float m_heading = 0.0f;
	/**
	 * Rotation in degrees still to be animated onto m_heading; 0 means none, and while non-zero
	 * new sensor readings are ignored.
	 */
	private float m_changeTarget = 0.0f;
	/**
	 * Milliseconds spent on the pending rotation, advanced in doUpdate and reset in doDraw when it
	 * completes.
	 */
	private long  m_changeLerp = 0;
	private boolean m_running = false;
	private boolean m_paused = false;

	
	private SurfaceHolder m_surfaceHolder;
	private Context m_context;
	private Bitmap 	m_background;
	private Bitmap  m_overlay;
	private Paint	m_backgroundPaint;
	private Paint   m_overlayPaint;
	/**
	 * Latest accelerometer and magnetic readings; both must be present before onSensorChanged
	 * derives a heading from them.
	 */
	private float[] m_accelerometerValues;
	private float[] m_magneticFieldValues;
	private Queue<Float> m_headingQueue;
	private TargetSwarm	m_swarm;
	private SonarPulse  m_pulse;
	private IDistanceUpdatable m_distUpdatable;
	
	public GameTask( SurfaceHolder surfaceHolder, Context context )
	{
		m_surfaceHolder = surfaceHolder;
		m_context = context;
		m_changeTarget = 0.0f;
		
		Resources myResource = m_context.getResources();
		// Unscaled bitmaps, replaced by width-by-width copies once setSurfaceSize learns the
		// surface size.
		m_background = BitmapFactory.decodeResource(myResource,R.drawable.motion);
		m_overlay = BitmapFactory.decodeResource(myResource,R.drawable.scanlines);
		m_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
		m_overlayPaint= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
		m_headingQueue = new LinkedList<Float>();
		
		m_swarm	= new TargetSwarm();
	}
	
	public void onPause()
	{
		// run keeps looping while paused but only sleeps.
		m_paused = true;
		
		if( SensorInterface.isRotationAvailable( m_context ) )
		{
			SensorManager sm = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
		}
	}
	
	public void onResume()
	{
		m_paused = false;
		
		// Prefers the orientation sensor; otherwise registers the accelerometer and magnetic
		// field, whose readings onSensorChanged combines.
		if( SensorInterface.isRotationAvailable( m_context ) )
		{
			SensorManager sm = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
			Sensor orientation = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if( orientation != null )
			{
				sm.registerListener(this, orientation, SensorManager.SENSOR_DELAY_FASTEST );
			}
			else
			{
				// Without it, onSensorChanged takes the heading from these two.
				sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST );
				sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST );
			}
		}
		
	}
	
	@Override
	protected void finalize()
	{
		cleanup();
	}
	
	private void cleanup()
	{
		if( SensorInterface.isRotationAvailable( m_context ) )
		{
			SensorManager sm = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
		}
	}
	
	public void saveState(Bundle target)
	{
		if( m_swarm != null )
		{
			// The movement flag is stored apart from the swarm's own state and restored in the
			// same order.
			target.putBoolean( c_movementEnabledFlag, m_swarm.getMovingTargets() );
			m_swarm.saveState( target );
		}
	}
	
	public void restoreState( Bundle source )
	{
		if( m_swarm != null )
		{
			// Bundle.getBoolean yields false when the key is absent.
			m_swarm.setMovingTargets( source.getBoolean( c_movementEnabledFlag ) );
			m_swarm.restoreState( source );
		}
	}

	public void setDistanceUpdatable(IDistanceUpdatable updatable)
	{
		m_distUpdatable = updatable;
	}
	
	public void setRunning( boolean running )
	{
		m_running = running;
		
		// Starting also resumes, which clears the pause flag and registers sensor listeners.
		if(m_running)
		{
			onResume();
		}
	}

	public void setSurfaceSize(int width, int height)
	{
		// Same lock doDraw holds, so no frame draws while bitmaps and pulse are being replaced.
		synchronized (m_surfaceHolder)
		{
			m_canvasWidth = width;
			m_canvasHeight = height;
			
			Resources myResource = m_context.getResources();
			// Both bitmaps are square at the surface width, which is why doDraw rotates about
			// (width/2, width/2).
			m_background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(myResource,R.drawable.motion), width, width, true);
			m_overlay = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(myResource,R.drawable.scanlines), width, width, true);

			// The pulse sits at bottom centre and becomes the swarm's collision circle; until the
			// first size change m_pulse is null and update and draw skip it.
			m_pulse = new SonarPulse(new Point(m_canvasWidth/2,m_canvasHeight),m_canvasHeight);
			m_pulse.setListener(this);
			m_swarm.setCollisionCircle(m_pulse);
		}
		
	}
	
	@Override
	public void run()
	{
		long frameTime;
		long frameDelta;
		
		m_lastFrameTime = System.currentTimeMillis();
		while(m_running)
		{
			// While paused the loop polls every 500 ms; m_lastFrameTime is not advanced, so the
			// first delta after resuming spans the pause.
			if( m_paused )
			{
				try
				{
					sleep(500);
				} catch (InterruptedException e)
				{
					//ignore
				}
				continue;
			}
			
		    frameTime = System.currentTimeMillis();
		    frameDelta = frameTime - m_lastFrameTime;
		    
		    doUpdate( frameDelta );
		    
			Canvas c = null;
		    try
		    {
		    	// lockCanvas can return null; doDraw then draws nothing and unlocking is skipped.
		    	c = m_surfaceHolder.lockCanvas(null);
		    	synchronized (m_surfaceHolder)
		    	{
		    		doDraw(c);
		    	}
		    }
		    finally
		    {
		    	if( c != null )
		    	{
		        	m_surfaceHolder.unlockCanvasAndPost(c);
		    	}
		    }
		    
		    m_lastFrameTime = frameTime;
		}
	}
	
	private void doUpdate(long delta)
	{
		// Time accrues only while a rotation is pending.
		if( m_changeTarget != 0.0f )
		{
			m_changeLerp += delta;
		}
		
		if( m_pulse != null )
		{
			m_pulse.update( delta );
		}
		
		if( m_swarm != null )
		{
			m_swarm.update( delta );
		}

		if( m_distUpdatable != null )
		{
			m_distUpdatable.postUpdateMessage( delta );
		}
		
	}
	
	@Override
	public void pulseFinished()
	{
		// reset the target's collision status
		if( m_swarm != null )
		{
			m_swarm.resetHistory();
		}
		
		// play a sound
		SoundSystem.getInstance().playSound( eSoundIds.eSound_Tick, 1.0f );
	}
	
	@Override
	public void pulseCollided( float distance )
	{
		if( m_distUpdatable != null )
		{
			// The listener receives ten times the collision distance.
			m_distUpdatable.updateDistance(distance * 10.0f);
		}

		// play a sound
		float speed = Math.max( Math.min( c_bleepThreshold/distance, 2.0f ), 1.0f );
		// Speed is 100/distance clamped to [1, 2]: distance 25 gives 2.0, 80 gives 1.25, 200 gives
		// 1.0.
		SoundSystem.getInstance().playSound( eSoundIds.eSound_Bleep, speed );
	}

	private void doDraw( Canvas c )
    {
		if( c != null )
		{
			float rotation = m_heading;
			
			if( m_changeTarget != 0.0f )
			{
				// Converts accrued milliseconds to seconds and interpolates over 0.25 s; once the
				// value equals the target, the rotation is folded into the heading and the pending
				// state cleared.
				float changeLerp = Lerp.lerp( 0.0f, m_changeTarget, 0.25f, m_changeLerp / 1000.0f );
				rotation += changeLerp;
				if( changeLerp == m_changeTarget )
				{
					m_heading = GameTask.normalAbsoluteAngleDegrees(rotation);
					m_changeLerp = 0;
					m_changeTarget = 0.0f;
				}
			}
			
			c.drawColor(Color.BLACK);
			
			if( m_background != null )
			{
				Matrix m = new Matrix();
				// The background turns by the negative heading about its own centre.
				m.postRotate(-rotation, m_canvasWidth/2, m_canvasWidth/2);
				c.drawBitmap(m_background,m,m_backgroundPaint );
			}
			
			if( m_pulse != null )
			{
				// The pulse is drawn unrotated and the swarm in the rotated frame; restore undoes
				// the rotation before the overlay is drawn.
				m_pulse.draw(c);
			}

			c.save();
			c.rotate(-rotation, m_canvasWidth/2, m_canvasWidth/2);
			
			if( m_swarm != null )
			{
				m_swarm.draw(c);
			}
			
			c.restore();
			
			if( m_overlay != null && m_overlayPaint != null )
			{
				c.drawBitmap(m_overlay, 0.0f, 0.0f, m_overlayPaint );
			}
		}
    }
	
	public void addTarget()
	{
		if( m_swarm != null )
		{
			// With canvas height 300: adjustedHeight is 125, depth starts in [62.5, 187.5) and is
			// raised to at least 150, and the point lands at that depth and a random angle around
			// (125, 300).
			double adjustedHeight = m_canvasHeight/2 - 25;
			double angle = Math.random() * 360;
			double depth = Math.random() * adjustedHeight + (adjustedHeight/2);
			depth = Math.max( depth, m_canvasHeight/2 );
			int x = (int)(Math.cos(Math.toRadians(angle)) * depth) + (int)adjustedHeight;
			int y = (int)(Math.sin(Math.toRadians(angle)) * depth) + m_canvasHeight;
			
			Point position = new Point(x,y); 
			m_swarm.addTarget( position );
		}
	}
	
	public boolean canAddTargets()
	{
		// Unlike addTarget, this and the movement methods below assume m_swarm is non-null.
		return m_swarm.canAddTargets();
	}
	
	public void resetTargets()
	{
		if( m_swarm != null )
		{
			m_swarm.resetTargets();
		}
	}
	
	public boolean getMovementEnabled()
	{
		return m_swarm.getMovingTargets();
	}
	
	public void setMovementEnabled(boolean enabled)
	{
		m_swarm.setMovingTargets( enabled );
	}

	public void modifyMovementRatio(float delta)
	{
		m_swarm.modifyMovementRatio(delta);
	}
	
	public boolean canDecrementMovementRatio()
	{
		return m_swarm.canDecrementMovementRatio();
	}
	
	public boolean canIncrementMovementRatio()
	{
		return m_swarm.canIncrementMovementRatio();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		//ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float newValue = Float.NaN;
		
		if( event.sensor.getType() == Sensor.TYPE_ORIENTATION )
		{
			// The first orientation value is the azimuth, normalised to [0, 360).
			newValue = GameTask.normalAbsoluteAngleDegrees( event.values[0] );
		}
		else if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			m_accelerometerValues = event.values;
		}
		else if( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
		{
			m_magneticFieldValues = event.values;
		}
		
		// Azimuth from the rotation matrix comes in radians between -pi and pi, so this path can
		// yield negative degrees.
		if( m_magneticFieldValues != null && m_accelerometerValues != null )
		{
			float[] R = new float[9];
			float[] I = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, m_accelerometerValues, m_magneticFieldValues);
			
			if( success )
			{
				float[] orientation = new float[3];
				SensorManager.getOrientation( R, orientation );
				newValue = (float)Math.toDegrees( orientation[0] ); 
			}			
		}
		
		
		//what if the value wasn't updated?
		if( Float.compare(newValue, Float.NaN) < 0 && m_changeTarget == 0.0f )
		{
			// Reached only with a reading and no pending rotation: Float.compare orders NaN above
			// every float, so any real newValue compares below it.
			float changeTarget;
			
			//what's the quickest direction to get to our final destination
			//going clockwise or counter clockwise?
			if( newValue - m_heading >= 180 )
			{
				// E.g. heading 10 and new value 350 give -20, turning back through 0 instead of
				// +340.
				changeTarget = -360 + newValue - m_heading;
			}
			else if( m_heading - newValue >= 180 )
			{
				// Heading 350 and new value 10 give +20 instead of -340.
				changeTarget = 360 - m_heading + newValue; 
			}
			else
			{
				changeTarget = newValue - m_heading;
			}


			//if this value isn't significant, buffer it
			if( Math.abs(changeTarget) < 6.0f )
			{
				// Changes under 6 degrees are queued; once 25 are queued, their average becomes
				// the pending rotation, the queue empties, and the current change starts the next
				// batch.
				float total = 0.0f;
				
				if( m_headingQueue.size() >= c_headingCount )
				{
					for( float value : m_headingQueue )
					{
						total += value;
					}
						
					m_changeTarget = total/m_headingQueue.size();
						
					//reset queue
					m_headingQueue.clear();
				}
					
				m_headingQueue.add( changeTarget );
			}
			else
			{
				m_changeTarget = changeTarget;
				//a big change is applied at once and the buffered
				//small changes are thrown out.
				//reset queue
				m_headingQueue.clear();
			}

		}
	}
	
	public static float normalAbsoluteAngleDegrees( float angle )
	{
		// Java's % keeps the dividend's sign: -30 stays -30 and is shifted to 330, while 725
		// becomes 5.
		float newCurrent = angle % 360.0f;
		newCurrent = (newCurrent >= 0.0f) ? newCurrent : (newCurrent + 360.0f);
		return newCurrent;
	}
}
