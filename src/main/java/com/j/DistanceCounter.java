/*
 * Shows a distance split across two text views, the quotient and remainder by 100, and counts it
 * down by elapsed time. setDistance only stores the value; each update call decays it, clamps it
 * at 0, and rewrites both texts.
 */
package com.j;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DistanceCounter extends LinearLayout implements IDistanceDisplay
{
	private TextView m_distancePreRadix;
	private TextView m_distancePostRadix;
	/**
	 * -1 means unset; update does nothing until a positive distance is stored.
	 */
	private long	 m_distance = -1;

	/**
	 * Elapsed milliseconds per unit of decay.
	 */
	private final long c_decayRate = 10;
	private final long c_distanceRatio = 100;
	
	public DistanceCounter(Context context)
	{
		super(context);
		init();
	}

	public DistanceCounter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();		
	}

	@Override
	public void setDistance(long distance)
	{
		m_distance = distance;
	}
	
	private void updateDistanceText()
	{
		// E.g. 1234 shows as 12 before the radix and 34 after it.
		long preRadix = m_distance/c_distanceRatio;
		long postRadix = m_distance % c_distanceRatio;
		
		setDistanceValue(preRadix,R.string.pre_radix_distance_format,m_distancePreRadix);
		setDistanceValue(postRadix,R.string.post_radix_distance_format,m_distancePostRadix);
	}
	
	private void setDistanceValue( long distance, int formatStringId, TextView distanceTextview  )
	{
		String format = getResources().getString(formatStringId);
		CharSequence value = String.format(format, distance );
		distanceTextview.setText(value);
	}
	
	private void init()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.distance_counter,this,true);
		m_distancePreRadix = (TextView)findViewById(R.id.distance_pre_radix);
		m_distancePostRadix = (TextView)findViewById(R.id.distance_post_radix);
	}

	@Override
	public void update(long delta)
	{
		if( m_distance > 0 )
		{
			// Integer division: a 33 ms frame removes 3 units, and frames under 10 ms remove
			// nothing.
			m_distance -= delta / c_decayRate;
			
			if(m_distance < 0)
			{
				m_distance = 0;
			}
			
			// The text is refreshed only while the stored distance was positive at the start of
			// the call, so the update that clamps to 0 writes the final text.
			updateDistanceText();
		}
	}

}
