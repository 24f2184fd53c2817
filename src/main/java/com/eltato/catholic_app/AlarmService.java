package com.eltato.catholic_app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.Time;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Polls the "catholic_prefs" alarm settings on a background thread. When the status is "ON" and
 * the current hour and minute match the stored time, it vibrates and posts a notification.
 */
public class AlarmService extends Service {
	public static final String ACTION_DETECTOR_SERVICE = "com.gueei.detector.service";

	/**
	 * Static, so every loop thread shares it. Clearing it ends each loop after its current sleep,
	 * and startservice sets it back to true.
	 */
	public static boolean run = true;

	/**
	 * The one loop thread of this process, kept across service instances.
	 */
	private static Thread loop;
	
	private Runnable busyLoop = new Runnable(){
		public void run() {
			// Checks about twice a second. All exceptions, including interruptions during sleep,
			// are swallowed, so only run stops the loop.
			while(run)
			{
				try {
					Time now = new Time();
					now.setToNow();
					SharedPreferences alarmsetting = AlarmService.this.getBaseContext().getSharedPreferences("catholic_prefs", Context.MODE_PRIVATE);
										
					int alarm_hour = 0;
					int alarm_minute = 0;
					try{
						// If the hour is missing or not a number, parsing stops here and both
						// fields stay 0. If only the minute fails, the parsed hour is kept with
						// minute 0.
						alarm_hour = Integer.parseInt(alarmsetting.getString("alarm_time_hour", null)); 
						alarm_minute = Integer.parseInt(alarmsetting.getString("alarm_time_minute", null));
					}catch(Exception e)
					{
						
					}
					
					String alarmstatus = alarmsetting.getString("alarm_status", "OFF");
					if(alarmstatus.equals("ON"))
					{
							if(now.hour == alarm_hour && now.minute == alarm_minute)
							{
								
								try {
									handleCommand();
								} finally {
									// Sleep for 1 minute to avoid alarm to fire again, even if it failed
									Thread.sleep(1000*60*1);
								}
							}
					}	
						
					//Sleep before going again through the loop!
					Thread.sleep(500);
				} catch(Exception e){
				}				
			}
		}
	};
	
	/**
	 * Parameter types for looking up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection. While the Method fields are null, the compat wrappers
	 * use the fallback path.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};

	private NotificationManager mNM;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Reused for every reflective call instead of being allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Posts the notification under id. Without the reflective method it calls stopForeground(true)
	 * and then a plain notify, which leaves the service in the background.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	        }
	        return;
	    }

	    // Fall back on the old API.
	    stopForeground(true);
	    mNM.notify(id, notification);
	}

	/**
	 * getRunningTasks(1) returns at most the top task, and get(0) throws on an empty list. If
	 * another package is on top, the system is asked to kill myPackage's background processes.
	 */
	public boolean isForeground(String myPackage) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1); 

	    ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	    if(componentInfo.getPackageName().equals(myPackage)) return true;
	    manager.killBackgroundProcesses(myPackage);

	    return false;
	}
	
	
	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	        }
	        return;
	    }

	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mNM.cancel(id);
	    stopForeground(false);
	}
	
	@Override
	public void onCreate() {
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	    // Clears notifications left over from an earlier instance of this service.
	    mNM.cancelAll();
	}
	
	@Override
	public void onDestroy() {
		run = false;
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Runs when the app's task is removed. It schedules this service to start again one second
		// later on the elapsed-time clock, which does not wake the device.
		Intent restartService = new Intent(getApplicationContext(),  
			this.getClass());
		
		restartService.setPackage(getPackageName());  
		
		PendingIntent restartServicePI = PendingIntent.getService(  
			    getApplicationContext(), 1, restartService, 
			    PendingIntent.FLAG_ONE_SHOT);  
			
			//Restart the service once it has been killed
		AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);  
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);  
		
	}
	
	private void startservice(){
		try {
			// Starts a loop thread only when none is running.
			run = true;
			if (loop == null || !loop.isAlive())
			    loop = performOnBackgroundThread(busyLoop);
		} catch (Exception e1) {
		}
	}
	
	public static Thread performOnBackgroundThread(final Runnable runnable) {
	    final Thread t = new Thread() {
	        @Override
	        public void run() {
	            runnable.run();
	        }
	    };
	    t.start();
	    return t;    
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intents,int startId)
	{
		startservice();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startservice();
		// Asks the system to recreate the service after it is killed, and onStartCommand then runs
		// again.
		return START_STICKY;
	}

	private void handleCommand() {	 	
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,MainPhoneGapActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), 0);

	    Uri DefaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    // Build the notification using the notification builder.
	    Notification notification = new Notification.Builder(this)
	        .setContentTitle("Catholic Alarm")
	        .setContentText("It's time to pray")
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setSound(DefaultNotificationSound)
	        .setAutoCancel(true)
	        .setOngoing(false)
	        .setContentIntent(contentIntent)
	        .setTicker("It's time to pray!")
	        .build();
		
	      
	    // Trigger a vibration for the alarm
	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrates for 2000 ms.
	    v.vibrate(2000);	   
	    
	    // Send the notification to the notification manager.
	    startForegroundCompat(R.string.service_running, notification);	
		
	}	
}
