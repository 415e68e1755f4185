/*
 * Starts SyncService when a broadcast arrives, but only if the device has a connected active
 * network and the "sync.isNeeded" flag in the private "sync.preferences" store is true.
 */
package com.norleria.iobstetrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The && stops early, so the preferences are read only when the device is online.
		if(isOnline(context) && shouldSync(context)){
			Intent syncIntent = new Intent(context, SyncService.class);
	        context.startService(syncIntent);
		}
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, which is treated as
	    // offline.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false; 
	}
	
	public boolean shouldSync(Context context){
		SharedPreferences preferences = context.getSharedPreferences("sync.preferences", Context.MODE_PRIVATE);
		
		// A missing key reads as false, so no sync starts until something stores true under
		// "sync.isNeeded".
		return preferences.getBoolean("sync.isNeeded", false);
	}
}
