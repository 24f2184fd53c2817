/*
 * Gives the user a screen to set one daily alarm time and turn it on or off. The time and an
 * "ON"/"OFF" status go into the "catholic_prefs" preferences, which AlarmService polls to fire its
 * notification. Turning the alarm on also inserts a daily repeating event with an alert reminder
 * into the device calendar and saves that event's id under "eventID". Each tap on either button
 * first deletes the event whose id is stored, so at most one event from this screen is kept at a
 * time.
 */
package com.eltato.catholic_app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class AlarmSettingsMainActivity extends Activity {
	/**
	 * Preferences handle shared by onCreate and both click handlers; the handlers reassign it
	 * before writing.
	 */
	SharedPreferences alarmsetting;
	private PendingIntent pendingIntent;

	/**
	 * Opens the calendar app's insert screen with a daily event already filled in, running from
	 * now until one hour later; the user confirms the save there.
	 */
	public void addCalendarEvent() {

	    Calendar cal = Calendar.getInstance();            
	    Intent intent = new Intent(Intent.ACTION_INSERT);
	    intent.setType("vnd.android.cursor.item/event");
	    intent.putExtra(Events.RRULE, "FREQ=DAILY");
	    intent.putExtra(Events.TITLE, "Test Event");
	    intent.putExtra(Events.DESCRIPTION, "This is a sample description");
	    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
	    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
	    // The end time is the begin time plus 3,600,000 ms, which is one hour.
	    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis()+60*60*1000);


	    startActivity(intent);
		
	}
	
	
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings_main);
		Button alarmOff = (Button) findViewById(R.id.btn_alarm_off);
		Button alarmOn = (Button) findViewById(R.id.btn_alarm_on);
		 //Get default  values
		 alarmsetting = this.getSharedPreferences("catholic_prefs",MODE_PRIVATE);
		 	
         TimePicker timePicker = (TimePicker) findViewById (R.id.timePicker1);
         
         // These values stay in use only if parsing throws before they are replaced.
         int alarm_hour = 7;
         int alarm_minute = 30;
         
         try{
        	 // "99" is a marker for a value never saved, since a real hour is always 0 to 23.
        	 alarm_hour = Integer.parseInt(alarmsetting.getString("alarm_time_hour", "99")); 
        	 alarm_minute = Integer.parseInt(alarmsetting.getString("alarm_time_minute", "99")); 
        	 
        	 //If not set in the preferences, get defaults and set again
     		if(alarm_hour == 99)
     		{
     			// The first run stores 07:30 with status ON, so the service can fire at that time
     			// before the user ever taps a button.
     			alarm_hour = 7;
     			alarm_minute = 30;
     			SharedPreferences.Editor alarmedit = alarmsetting.edit();			
     			alarmedit.putString("alarm_time_hour", alarm_hour+"");
     			alarmedit.putString("alarm_time_minute", alarm_minute+"");
     			alarmedit.putString("alarm_status", "ON");
     			alarmedit.commit();			
     		}
        	 
         }catch(Exception e)
         {
        	 
         }
		
		 
         // The 24-hour view matches the 0 to 23 hours that are stored and that the service
         // compares against the clock.
         timePicker.setIs24HourView(true);
		 timePicker.setCurrentHour(alarm_hour);
		 timePicker.setCurrentMinute(alarm_minute);
		 
		 String strAlarmStatus = alarmsetting.getString("alarm_status", "OFF");
		 
		 // Any status other than "ON" or "OFF" leaves the label text as the layout sets it.
		 if (strAlarmStatus.equals("ON"))
		 {
			 String CurrentAlarmText = getResources().getString(R.string.alarm_on);
			 TextView alarmstatus = (TextView)findViewById(R.id.txt_alarm);
			 // Only the minute is zero-padded, so 7 hours and 5 minutes show as "7:05".
			 alarmstatus.setText(CurrentAlarmText + " " + timePicker.getCurrentHour().toString() + ":" + String.format("%02d", timePicker.getCurrentMinute()));
		 }
		 else if (strAlarmStatus.equals("OFF")) {
			 TextView alarmstatus = (TextView)findViewById(R.id.txt_alarm);
			 String CurrentAlarmText = getResources().getString(R.string.alarm_off);
			 alarmstatus.setText(CurrentAlarmText);
		 }
		 final Activity activity = this;
		 
		 alarmOff.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	try{
			    		
			    		// The picker time is saved even when turning off, so it comes back the
			    		// next time the screen opens.
			    		alarmsetting = activity.getSharedPreferences("catholic_prefs",MODE_PRIVATE);
			    		SharedPreferences.Editor alarmedit = alarmsetting.edit();			
			    					
			    		alarmedit.putString("alarm_time_hour", timePicker.getCurrentHour().toString());
			    		alarmedit.putString("alarm_time_minute", timePicker.getCurrentMinute().toString());
			    		alarmedit.putString("alarm_status", "OFF");
			    		alarmedit.commit();
			    		
			    		TextView alarmstatus = (TextView)findViewById(R.id.txt_alarm);
			    		String CurrentAlarmText = getResources().getString(R.string.alarm_off);
			    		alarmstatus.setText(CurrentAlarmText); 
						
			    		
						//Cancel the existing alarms	
			    		
			    		long eventID = Long.parseLong(alarmsetting.getString("eventID",null));
						    // If no "eventID" is saved, parseLong(null) throws before this line,
						    // and the catch skips the delete.
						    Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
						    getContentResolver().delete(deleteUri, null, null);
								
			    	 }catch(Exception e){}						    			    
			    								
			    }				    
		  });
		 
		 alarmOn.setOnClickListener(new View.OnClickListener() {
			    @SuppressLint("NewApi")
				public void onClick(View v) {
			    	
				     	// The event goes into the calendar whose row id is 1.
				     	long calID = 1;
			   
				     	try{
				     		
							//Cancel the existing alarms	
				     			long eventID = Long.parseLong(alarmsetting.getString("eventID",null));
								// The old event is deleted before the new one is inserted, so
								// tapping "on" again does not leave duplicate daily events.
								Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
								getContentResolver().delete(deleteUri, null, null);
								
								
				     	}catch(Exception e){}
				     	
				       	try{
				       		
				       		alarmsetting = activity.getSharedPreferences("catholic_prefs",MODE_PRIVATE);
				    		SharedPreferences.Editor alarmedit = alarmsetting.edit();			
				    					
				    		alarmedit.putString("alarm_time_hour", timePicker.getCurrentHour().toString());
				    		alarmedit.putString("alarm_time_minute", timePicker.getCurrentMinute().toString());
				    		alarmedit.putString("alarm_status", "ON");
				    		alarmedit.commit();
				       		
				       		String CurrentAlarmText = getResources().getString(R.string.alarm_on);
				    		TextView alarmstatus = (TextView)findViewById(R.id.txt_alarm);
				    		alarmstatus.setText(CurrentAlarmText + " " + timePicker.getCurrentHour().toString() + ":" + String.format("%02d", timePicker.getCurrentMinute())); 
				    		
				    		
							//Create a new alarm
				    		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				    	    vibrator.vibrate(2000);
				    	    
				    	    
				    	    
				    	    
							// Time and Calendar both number months from 0, so today.month can be
							// passed straight to cal.set.
							Time today = new Time(Time.getCurrentTimezone());
							today.setToNow();
							
							
							Calendar cal = Calendar.getInstance();
			
							// The start is today at the picked hour and minute, keeping the
							// current second. For example, picking 07:30 at 14:05:12 gives a start
							// of 07:30:12 today, which is already in the past, so the daily rule's
							// first upcoming instance is tomorrow's.
							cal.set(today.year, today.month, today.monthDay, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), today.second);
							long startMillis = cal.getTimeInMillis();	

							String timeZone = Time.getCurrentTimezone();			
							
							ContentResolver cr = getContentResolver();
							ContentValues values = new ContentValues();
							values.put(Events.DTSTART, startMillis);
							values.put(Events.TITLE, "Time for your bible reading: Catholic App");
							values.put(Events.DESCRIPTION, "It's time for your daily bible reading.");
							values.put(Events.CALENDAR_ID, calID);
							values.put(Events.RRULE, "FREQ=DAILY");
							values.put(Events.HAS_ALARM, 1);
							// A repeating event gets its length from DURATION rather than an end
							// time, and PT1H means one hour.
							values.put(Events.DURATION, "PT1H");
							values.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
							values.put(Events.EVENT_TIMEZONE, timeZone);
							Uri newEvent = cr.insert(Events.CONTENT_URI, values);
							// The row id is the last path segment of the returned URI. If insert
							// returns null, the exception skips saving the id and adding the
							// reminder.
							long eventID = Long.parseLong(newEvent.getLastPathSegment());
							alarmedit.putString("eventID", eventID+"");
							alarmedit.commit();
							
							
							
							
							//Alarm Reminders Created							
							
							values = new ContentValues();
							// Asks the calendar to raise an alert one minute before each daily
							// occurrence.
							values.put(Reminders.MINUTES, 1);
							values.put(Reminders.EVENT_ID, eventID);
							values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				            cr.insert(Reminders.CONTENT_URI, values);
							
							

					      
				       	}catch(Exception e){}

								
					   }
				     	
					  });
		
    }

	
    
}
