package com.j;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CompassView extends SurfaceView implements SurfaceHolder.Callback
{
	private GameTask m_task;

	/**
	 * @return the m_task
	 */
	public GameTask getTask()
	{
		return m_task;
	}

	public CompassView(Context context) 
	{
		super(context);
		initCompassView(context);
	}

	public CompassView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initCompassView(context);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initCompassView(context);
	}
	
	@Override
	public void finalize()
	{
		m_task.setRunning(false);
		m_task = null;
	}

	protected void initCompassView(Context context)
	{
		// register our interest in hearing about surface changes
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		// No task is made in the layout editor, so every callback below checks m_task for null.
		if(!isInEditMode())
		{
		    m_task = new GameTask(getHolder(), getContext());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			int width, int height)
	{
		if(m_task != null)
		{
			m_task.setSurfaceSize(width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if(m_task != null)
		{
			m_task.setRunning(true);
			// A Thread can only be started once; later surface creations just set the running
			// flag, which also resumes the sensors.
			if( m_task.getState() == Thread.State.NEW)
			{
				m_task.start();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if( m_task != null)
		{
			// notify the thread that it is going to pause.
			m_task.onPause();
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = measure(widthMeasureSpec);
        int desiredHeight = measure(heightMeasureSpec);
        // Square side is the smaller available dimension capped at largest_width, and the height
        // is half of it. E.g. 1080 by 1920 gives 1080 by 540 unless the cap is smaller.
        int d = Math.min(desiredWidth, desiredHeight);
        
        int upperSize = getResources().getDimensionPixelSize(R.dimen.largest_width);
        d = Math.min(d, upperSize);
        
        this.setMeasuredDimension(d, d/2);
    }

    private int measure(int measureSpec)
    {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED)
        {
            // Return a default size of 480 if no bounds are specified.
            result = 480;
        }
        else
        {
            // As you want to fill the available space
            // always return the full available bounds.
            result = specSize;
        }
        return result;
    }
}
