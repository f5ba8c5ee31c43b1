/*
 * Holds one process-wide SoundPool, maps eSoundIds keys to the sample ids it loads, and plays
 * those samples scaled by the music stream volume. initSounds must run before addSound, playSound
 * or stopSound; it builds the pool once and then does nothing more until cleanup releases the pool
 * and clears the context.
 */
package com.j;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundSystem {

	private static SoundSystem s_instance = null;
	private SoundPool m_pool;
	private HashMap<eSoundIds,Integer> m_poolMap;
	private Context m_context;
	private AudioManager m_audioManager;
	
	private SoundSystem() {
		
	}
	
	public static synchronized SoundSystem getInstance() {
		
		if( s_instance == null ) {
			s_instance = new SoundSystem();		
		}
		return s_instance;		
	}
	
    public void initSounds(Context context) {
    	
    	if(m_context == null) {
    		m_context = context;
	        // Up to 8 streams at once, played on the music stream.
	        m_pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	        m_poolMap = new HashMap<eSoundIds,Integer>();
	        m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
    	}       
    }
    
    public void addSound(eSoundIds id, int resourceID) {
        
    	int pool_id = m_pool.load(m_context, resourceID, 1);
    	m_poolMap.put(id, pool_id);
    }
    
    public void playSound(eSoundIds index, float speed) {
    
    	float currentVolume = m_audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
	    float maxVolume = m_audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	    
	    // Converts the stream level to SoundPool's 0–1 range, e.g. level 6 of 15 plays at 0.4 on
	    // both channels.
	    currentVolume /= maxVolume;
    	
    	// Unboxing throws if this key was never added.
    	int soundId = m_poolMap.get(index);
    	// Priority 1, no looping, and speed sets the playback rate.
    	m_pool.play(soundId, currentVolume, currentVolume, 1, 0, speed );
    }
    
    public void stopSound(eSoundIds id) {
    	
        	m_pool.stop(m_poolMap.get(id));
    }
    
    public void cleanup() {
    	    
    	if( m_pool != null ) {
    		m_pool.release();
    		m_pool = null;
    	}
    	// Lets the next initSounds build a new pool.
    	m_context = null;
    	
    	if( m_poolMap != null ) {
    		m_poolMap.clear();
    	}
    }
}
