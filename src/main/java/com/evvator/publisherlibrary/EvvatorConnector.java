/*
 * Collects an application ID, a slot ID and an optional affiliate ID. On request it packs them
 * with device facts into Intent extras: the Android ID, manufacturer, model, OS release and
 * connection kind. It then launches InterstitialActivity, which fetches and shows the ad. The
 * extra keys used here must match the ones InterstitialActivity reads in onCreate.
 */
package com.evvator.publisherlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.evvator.publisherlibrary.activity.InterstitialActivity;

/**
 * Class which is used for showing interstitial ads.
 *
 */

public class EvvatorConnector{
   /** 
	* String deviceType
	*/
   private String deviceType;
   /** 
	* String applicationID
	*/
   private String applicationID;
   /** 
	* String slotID
	*/
   private String slotID;
   /** 
	* String affID
	*/
   private String affID;
   
   /**
    * 
    * @param applicationID
    * @param slotID
    */
   public EvvatorConnector(String applicationID, String slotID){
	   this.applicationID = applicationID;
	   this.slotID = slotID;
	   // The device type is fixed at "4", and the affiliate ID starts as the empty string, so
	   // user_id is sent as "" unless setAffId is called before showInterstitial.
	   this.deviceType = "4";
	   this.affID  = "";
   }
   
   /**
    * To set affID
    * @param affID
    */
   public void setAffId(String affID){
	   this.affID = affID;
   }
   
   /**
	* To get affID
	* return  String
	*/
   public String getAffID(){
	   return this.affID;
   }
   
   /**
    * To show interstitial
    * @param context
    */
   public void showInterstitial(Context context){
	   Intent intent;
	   intent = new Intent();
	   intent.putExtra("appID", this.applicationID);
	   intent.putExtra("deviceID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	   intent.putExtra("deviceType", this.deviceType);
	   intent.putExtra("manufacturer", Build.MANUFACTURER);
	   intent.putExtra("device_sub_type", Build.MODEL);
	   intent.putExtra("os_version", Build.VERSION.RELEASE);
	   intent.putExtra("position", "manual");
	   intent.putExtra("slotID", slotID);
	   intent.putExtra("netType", getNetType(context));
	   intent.putExtra("user_id", this.affID);
	   intent.setClass(context, InterstitialActivity.class);
	   context.startActivity(intent);
   }
   
 
  /**
   * To get network type
   * @param context
   * @return String
   */
   public String getNetType(Context context){
    // Returns "" when no Wi-Fi or mobile network reports connected. Each match overwrites netType,
    // so the last connected entry in the array wins. For example, [WIFI connected, MOBILE
    // connected] gives "3g" and the reverse order gives "wifi".
    String netType = "";
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    NetworkInfo[] connectResult  = connectivityManager.getAllNetworkInfo();
    for (NetworkInfo result : connectResult){
     if(result.getTypeName().equalsIgnoreCase("WIFI") && result.isConnected())
      netType="wifi";
     // Every connected mobile network is reported as "3g", whatever its actual generation.
     if(result.getTypeName().equalsIgnoreCase("MOBILE") && result.isConnected())
      netType="3g";  
    }
    return netType;   
   } 

   
}
