/*
 * Turns incoming push broadcasts into a status bar notification that opens DeliveryActivity.
 * onReceive reads the push preference and suppresses delivery when the app has no username. For
 * the delivery action it parses the JSON in the "com.parse.Data" extra into three fields, and
 * createContentNotification reads the title and text from those fields. Every notification uses id
 * 0, so each one replaces the last.
 */
package com.peldatro.hootloop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.priteno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	  private static final String TAG = "BroadcastReceiver";
	  /**
	   * Holds the last parsed payload. createContentNotification reads notiTitle and notiText from
	   * these fields, so onReceive must set them before calling it.
	   */
	  private String delId = "";
	  private String notiTitle = "";
	  private String notiText = "";

	@Override
	public void onReceive(final Context context, Intent intent) {
		
	try {			

		// Defaults to true when the user has never changed the setting.
		boolean push = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_notification",true);		
		
		try{
			
			// An empty username means no user is logged in, so notifications are suppressed.
			if(PritenoApplication.getInstance().getUsername().equals("")){
				push = false;
			}
			
		}catch(Exception e){
			
		}
		
		if(push){

			if (intent.getAction().equalsIgnoreCase("com.peldatro.hootloop.DeliveryActivity")) {

				// A missing extra key or a malformed payload throws JSONException, which the outer
				// catch swallows, so nothing is shown.
				JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
		
				delId = json.getString("delId");
				notiText = json.getString("notiText");
				notiTitle = json.getString("notiTitle");
				
				
				// Display the info about received Push Notification.
	            
			    Intent i = new Intent(context, DeliveryActivity.class);
			    
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    i.putExtra("delId", delId);
			    
			    createContentNotification(context, i);
				
			}
		
		}
		
	} catch (JSONException e) {

	  }
		
	}

	public void createContentNotification(Context context, Intent intent) {
    	
	    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);	    
	 
	    Boolean pushsound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_notification_sound",true);
	    Uri sound = Uri.parse("android.resource://" + PritenoApplication.getInstance().getPackageName() + "/" + R.raw.push_sound);
	    
	    Notification noti;
	    
	    // Sound is added only when push_notification_sound is on, which defaults to true;
	    // otherwise the builder sets no sound.
	    if(pushsound){
	    
	    	noti = new NotificationCompat.Builder(context)
	    					.setContentTitle(notiTitle)
	    					.setContentText(notiText)
	    					.setSmallIcon(R.drawable.ic_launcher)
	    					.setContentIntent(pIntent)
	    					.setSound(sound)
		    				.build();
		    	
		}else{
			
			noti = new NotificationCompat.Builder(context)
							.setContentTitle(notiTitle)
							.setContentText(notiText)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pIntent)
							.build();
			
		}	

	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	    		
	    
	    // Auto-cancel removes the notification once it is tapped.
	    noti.flags |= Notification.FLAG_AUTO_CANCEL;

	    notificationManager.notify(0, noti); 

	}
	
}
