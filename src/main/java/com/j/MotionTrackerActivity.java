/*
 * Hosts the tracker screen: it loads two sound samples, takes the GameTask owned by the
 * CompassView and registers itself as that task's distance sink. It then forwards lifecycle
 * events, options-menu choices and saved state to the task. Distance increments passed to
 * postUpdateMessage travel as Message objects to a Handler built in onCreate, which applies them
 * to the DistanceCounter view. A static flag records that the user confirmed the missing-sensor
 * dialog, so every instance in the process shares it, and it is also saved to and read back from
 * the Bundle.
 */
package com.j;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.divideandconquer.Eula;

public class MotionTrackerActivity extends Activity implements IDistanceUpdatable {

	private static final String c_warningMessageShownFlag = "SENSOR_WARNING_SHOWN";
	/**
	 * Message code the handler acts on; messages with any other code are ignored.
	 */
	private static int c_distanceUpdateMessage = 1;
	/**
	 * Static, so once set it outlives this activity instance; only the dialog's OK button sets it,
	 * so closing the dialog any other way lets it show again on the next start.
	 */
	private static boolean m_warningMessageShown = false;
	private DistanceCounter m_distanceCounter;
	private Handler m_handler;
	private GameTask m_task;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Eula.show(this);
        
        //Keep the screen on and hide the title bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The title feature has to be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.main);

        // Hardware volume keys then adjust the same stream that SoundSystem plays on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        SoundSystem sound = SoundSystem.getInstance();
        // initSounds must run before addSound, which loads into the pool it creates; while that
        // pool exists, a later onCreate loads both samples again and replaces their map entries.
        sound.initSounds(this.getApplicationContext());
        sound.addSound(eSoundIds.eSound_Tick, R.raw.mt_tick);
        sound.addSound(eSoundIds.eSound_Bleep, R.raw.mt_hit);
        
        m_distanceCounter = (DistanceCounter)findViewById(R.id.distanceCounter); 
        
        // Created on the thread running onCreate, so handleMessage runs there and updates the
        // counter view whichever thread posted the message.
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
            	if(msg.what == c_distanceUpdateMessage) {            		
            		DistanceCounter counter = (DistanceCounter)msg.obj;
            		if(counter != null) {
            			long increment = msg.arg1;                		            			
            			counter.update(increment);
            		}
            	}
            }
        };
        
        // Registering this activity lets the compass view's task reach the IDistanceUpdatable
        // methods below; without a compass view m_task stays null and every task call is skipped.
        if(m_task == null) {
        	CompassView compass = (CompassView)findViewById(R.id.compassView);
        	
	        if(compass != null) {	        	
	        	m_task = compass.getTask();
	        	m_task.setDistanceUpdatable(this);
	        }
        }
    }
    
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	
	@Override
    public void onRestart() {
		super.onRestart();
		
	}
	
	@Override
    public void onStart() {
		super.onStart();
		
		Context context = this.getApplicationContext();
		
		// Warns only when neither an orientation sensor nor the accelerometer and magnetometer
		// pair exists, and the user has not yet confirmed the warning.
		if(!m_warningMessageShown && !SensorInterface.isRotationAvailable(context)) {				
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			 
			//Set the dialog title
			String title = context.getResources().getString(R.string.alert_err_no_sensor_title);		
			alertDialog.setTitle(title);
			 
			//Set the dialog message
			String msg = context.getResources().getString(R.string.alert_err_no_sensor_msg);
			alertDialog.setMessage(msg);
			 
			//Set the dialog icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), 			 	 

			    new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {    
			    		m_warningMessageShown = true;
			    		dialog.dismiss();	    		
			    }
			});
			    		
			alertDialog.show();
			
		}		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        //Resume the task
        if(m_task!= null) {
        	m_task.onResume();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	//Save state for "dialog" Warning box to show
    	savedInstanceState.putBoolean(c_warningMessageShownFlag, m_warningMessageShown);
    	
    	if(m_task!= null) {
        	m_task.saveState(savedInstanceState);
        }    	   
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        //Pause the task
        if(m_task!= null) {
        	m_task.onPause();
        }        
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	        
        //Pause the task
        if(m_task!= null) {
        	m_task.onPause();
        }        
    }     
    
    @Override
    public void onDestroy() {
    	super.onDestroy();    
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.settings, menu);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	//Current state of tracker pass in and cause menu items to be disabled when high capacity
    	boolean result = super.onPrepareOptionsMenu(menu);
    	
    	if(m_task != null) {
    		MenuItem addTarget = menu.findItem(R.id.addTarget);
    		if(addTarget != null) {
    			// Disables adding once the task reports that the target limit is reached.
    			addTarget.setEnabled(m_task.canAddTargets());
    		}
    		
    		MenuItem moveToggle = menu.findItem(R.id.moveTargets);
    		if(moveToggle != null && moveToggle.isCheckable()) {
    			moveToggle.setChecked(m_task.getMovementEnabled());    			
    		}
    		    		
    		result &= true;
    	}
    	
    	return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	
    	boolean result = false;
    	
    	// Returns true only for the three handled items, and only when a task exists; anything
    	// else is reported as unhandled.
    	switch(item.getItemId()) {
    	case R.id.addTarget:	
    		if(m_task != null) {
    			m_task.addTarget();
    			result = true;
    		}    		    		
    		break;
    	case R.id.reset:
    		if(m_task != null) {
    			m_task.resetTargets();
    			result = true;
    		}
    		break;
    	case R.id.moveTargets:
    		if(m_task != null) {
    			// Checkable menu items do not flip their own state, so the new value is the
    			// inverse of the current check; onPrepareOptionsMenu shows it the next time the
    			// menu opens.
    			m_task.setMovementEnabled(!item.isChecked());
    			
    			result = true;
    		}
    		break;
    	}
    	
    	return result;
    }

	@Override
	public void postUpdateMessage(long delta) {
		if(m_handler != null && m_distanceCounter != null) {
			Message updateMessage = new Message();
			updateMessage.what = c_distanceUpdateMessage;
			updateMessage.obj = m_distanceCounter;
			// arg1 is an int, so the long delta is narrowed; a value outside the int range wraps.
			updateMessage.arg1 = (int)delta;
			
			// Placing the message at the front of the queue makes the counter change before other
			// pending work on that thread.
			m_handler.sendMessageAtFrontOfQueue(updateMessage);
		}		
	}

	@Override
	public void updateDistance(float distance) {
		if(m_distanceCounter != null) {
			// Sets an absolute value directly on the caller's thread and drops the fraction, e.g.
			// 12.9 becomes 12.
			m_distanceCounter.setDistance((long)distance);
		}		
	}
	
	private void restoreState(Bundle savedInstanceState) {
    	// getBoolean yields false when the key is missing, so the warning can show again.
    	m_warningMessageShown = savedInstanceState.getBoolean(c_warningMessageShownFlag);
    	
    	if(m_task!= null) {
        	m_task.restoreState(savedInstanceState);
        }    	
    }
}
