/*
 * Shows a dimmed, full-screen interstitial ad whose views are built in code. onCreate gathers
 * device, network and screen details plus the extras sent by EvvatorConnector, then starts
 * GetInterstitialData. That task builds the view tree on the UI thread, requests ad entries in the
 * background and picks an image URL and a click URL from them. DownloadImageTask then fetches the
 * image, and only then is the content view set. A null list, an error flag of "1" or a failed
 * image load each finish the activity; tapping the ad resolves the click URL through GetClickURL.
 * The tasks share state only through this activity's fields, so this order of steps matters.
 */
package com.evvator.publisherlibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvator.publisherlibrary.Interstitial;
import com.evvator.publisherlibrary.data.ServerData;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;

/**
 * Activity that shows interstitial
 *
 */
public class InterstitialActivity extends Activity{
	/**
	 * String appID
	 */
	private String appID;
	/**
	 * String deviceID
	 */
	private String deviceID;
	/**
	 * String deviceType
	 */
	private String deviceType;
	/**
	 * String manufacturer
	 */
	private String manufacturer;
	/**
	 * String deviceSubType
	 */
	private String deviceSubType;
	/**
	 * String clickURL
	 */
	private String clickURL;
	/**
	 * String imeiData
	 */
	private String imeiData;
	/**
	 * String imageURL
	 */
	private String imageURL;
	/**
	 * String screenWidth
	 */
	private String screenWidth;
	/**
	 * String mcc
	 */
	private String mcc;
	/**
	 * String mnc
	 */
	private String mnc;
	/**
	 * String osVersion
	 */
	private String osVersion;
	/**
	 * String position
	 */
	private String position;
	/**
	 * String slotID
	 */
	private String slotID;
	/**
	 * ProgressBar progressIndicator
	 */
	private ProgressBar  progressIndicator;
	/**
	 * Context appContext
	 */
	private Context appContext;
	/**
	 * String screenHeight
	 */
	private String screenHeight;
	/**
	 * String orientation
	 */
	private String orientation;
	/**
	 * ArrayList<HashMap<String, String>> appList
	 */
	private ArrayList<HashMap<String, String>> appList;
	/**
	 * String netType
	 */
	private String netType;
	/**
	 * String macAddress
	 */
	private String macAddress;
	/**
	 * String useragent
	 */
	private String useragent;
	/**
	 * String userid
	 */
	private String userid;
	/**
	 * RelativeLayout mainLayout
	 */
	private RelativeLayout mainLayout;
	/**
	 * Button exitButton
	 */
	private Button exitButton;
	/**
	 * Button installButton
	 */
	private Button installButton;
	/**
	 * Button skipButton
	 */
	private Button skipButton; 
	/**
	 * LinearLayout adLayout
	 */
	private LinearLayout adLayout;
	/**
	 * ImageView adImg
	 */
	private ImageView adImg;
	/**
	 * LinearLayout buttonsLayout
	 */
	private LinearLayout buttonsLayout;	
	/**
	 * LinearLayout topButtonsLayout
	 */
	private LinearLayout topButtonsLayout;	
	/**
	 * Launched when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Inner tasks use appContext to create views and to start activities.
		appContext = this;

		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();       
		// A throwaway WebView supplies the browser user-agent string sent with the ad request; it
		// is created here on the UI thread.
		useragent=new WebView(this).getSettings().getUserAgentString();
		
		// A missing MAC address becomes "" so the request carries an empty value rather than null.
		if (!(wi.getMacAddress()==null))
			macAddress = wi.getMacAddress();
		else
			macAddress= "";
		
		// The operator string is the MCC digits followed by the MNC digits, so "310260" splits
		// into mcc "310" and mnc "260". An empty operator, such as with no SIM, leaves both empty.
		if(!telephonyManager.getNetworkOperator().equals("")){
			mcc = telephonyManager.getNetworkOperator().substring(0,3).toString();
			mnc = telephonyManager.getNetworkOperator().substring(3).toString();
		}
		else{
			mcc = "";
			mnc = "";
		}

		Display display = getWindowManager().getDefaultDisplay();
		// Screen size in pixels as decimal strings, so a 720-pixel width becomes "720".
		screenWidth = String.format("%d", display.getWidth());
		screenHeight = String.format("%d", display.getHeight());
		// These keys match the extras written by EvvatorConnector.showInterstitial.
		appID = getIntent().getExtras().getString("appID");
		deviceID = getIntent().getExtras().getString("deviceID");
		deviceType = getIntent().getExtras().getString("deviceType");
		position = getIntent().getExtras().getString("position");
		manufacturer = getIntent().getExtras().getString("manufacturer");
		this.slotID = getIntent().getExtras().getString("slotID");
		this.osVersion = getIntent().getExtras().getString("os_version");
		this.netType = getIntent().getExtras().getString("netType");
		this.deviceSubType = getIntent().getExtras().getString("device_sub_type");
		userid = getIntent().getExtras().getString("user_id");

		if (telephonyManager.getDeviceId() == null)
			imeiData = "";
		else
			imeiData = telephonyManager.getDeviceId();
		// Every orientation other than landscape, including undefined, is reported as "portrait".
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "landscape";
		else
			orientation = "portrait";
		// Dims whatever lies behind this window to a 0.7 dim amount.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.7f;

		// Starts the fetch chain; no content view exists until the image has loaded.
		new GetInterstitialData().execute();

	}
	/**
	 * To open click url in browser, this method is called when click url exist
	 */
	public void loadURL(String url){
		// The click URL is resolved in GetClickURL's background thread, which also opens the
		// result and closes the activity.
		new GetClickURL().execute(url);
	}
	/**
	 * To finish interstitial activity
	 */
	public void finishActivity(){
		this.finish();
	}

	/**
	 * Get the resource id from the name, type and package name
	 * 
	 * @param packageName the package with resource
	 * @param type the type of resource (such as drawable, id, etc)
	 * @param name the name of the resource
	 * @return resid of the name or 0
	 */
	public static int getResourceIdByName(String packageName, String type, String name) {
		// Loads packageName + ".R" by reflection, then finds the nested class whose name after '$'
		// equals type. It reads that class's static int field named name. Returns 0 when the
		// nested class or field is absent; any of the caught exceptions is printed and 0 is
		// returned.
		Class r = null;
		int id = 0;
		try {
			r = Class.forName(packageName + ".R");
			Class[] classes = r.getClasses();
			Class desireClass = null;
			for (int i = 0; i < classes.length; ++i) {
				// For example, "com.app.R$drawable".split("\\$")[1] yields "drawable".
				if (classes[i].getName().split("\\$")[1].equals(type)) {
					desireClass = classes[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}


	/**
	 * AsyncTask that is used for showing interstitial 
	 *
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap adImage = null;

			try {
				System.out.println(imageURL);
				// Reads the imageURL field rather than the urls argument, so GetInterstitialData
				// must set that field before starting this task.
				InputStream adImageStream = new URL(imageURL).openStream();
				adImage = BitmapFactory.decodeStream(adImageStream);
				adImageStream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null after a malformed URL, an I/O failure or bytes that cannot be decoded;
			// onPostExecute then closes the activity.
			return adImage;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result == null){
				finishActivity();
			}
			else{
				mainLayout.removeView(progressIndicator);
				adLayout.removeView(progressIndicator);				

				adImg.setOnClickListener(new Button.OnClickListener() {              
					public void onClick(View v) {
						loadURL(clickURL);
					}
				});
				// Only the "wall" position gets install and skip buttons; EvvatorConnector always
				// sends "manual", in which case buttonsLayout is added empty.
				if(position.equals("wall")){
					installButton = new Button(appContext);
					skipButton = new Button(appContext);
					installButton.setBackgroundResource(getResourceIdByName(appContext.getPackageName(), "drawable", "install1"));
					installButton.setLayoutParams(new ViewGroup.LayoutParams(107, 40));
					installButton.setPadding(5, 5, 5, 5);

					installButton.setOnClickListener(new Button.OnClickListener() {              
						public void onClick(View v) {
							loadURL(clickURL);
						}
					});
					skipButton.setBackgroundResource(getResourceIdByName(appContext.getPackageName(), "drawable", "skip"));
					skipButton.setLayoutParams(new ViewGroup.LayoutParams(107, 40));
					skipButton.setPadding(15, 15, 15, 15);           

					skipButton.setOnClickListener(new Button.OnClickListener() {              
						public void onClick(View v) {
							finishActivity();
						}
					});

					buttonsLayout.addView(installButton);
					buttonsLayout.addView(skipButton);
					buttonsLayout.setPadding(10,10,10,10);      										
				}				
				// buttonsLayout is added even when it holds no buttons.
				mainLayout.addView(buttonsLayout);
				adImg.setImageBitmap(result);
				// Making adLayout fill the parent lets its centre gravity centre the image on
				// screen.
				adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				adLayout.addView(adImg);
				// The close button was hidden while loading and appears only together with the ad.
				exitButton.setVisibility(View.VISIBLE);
				appContext.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
				// The content view is set last, after the whole view tree is assembled.
				setContentView(mainLayout);  
			}
		}
	}
	/**
	 * AsyncTask that is used for getting click url in background
	 */
	private class GetClickURL extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params){
			ServerData serverData = new ServerData();
			try {
				// Asks ServerData for the final click target using the device ID, device type and
				// OS release. A non-null result is opened with ACTION_VIEW and the activity
				// finishes. A ClientProtocolException is printed and the ad stays on screen.
				String clickURL = serverData.getClickURL(params[0], deviceID, deviceType, Build.VERSION.RELEASE);
				if (clickURL != null){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(clickURL));
					startActivity(intent); 
					finishActivity();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(result));
				appContext.startActivity(i);
				finishActivity();
			}
		}
	}
	/**
	 * AsyncTask that is used for getting interstitial data from server in background
	 */
	private class GetInterstitialData extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params){
			Interstitial interstitial = new Interstitial();
			// Runs the ad request with every collected value and stores the result in appList for
			// onPostExecute to read; null means no data came back.
			appList = interstitial.getInterstitial(appID, deviceID, deviceType, 
					manufacturer, position, netType, orientation, 
					slotID, imeiData, mnc, mcc, macAddress, osVersion,
					deviceSubType, screenWidth, screenHeight, useragent,userid);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request. mainLayout holds topButtonsLayout, which
			// right-aligns the close button, and adLayout, which centres the ad.
			mainLayout = new RelativeLayout(appContext);                  
			adImg = new ImageView(appContext);
			adLayout = new LinearLayout(appContext); 
			buttonsLayout = new LinearLayout(appContext);
			topButtonsLayout = new LinearLayout(appContext);
			
			topButtonsLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			topButtonsLayout.setGravity(Gravity.RIGHT);
			buttonsLayout.setGravity(Gravity.CENTER);			
			adLayout.setGravity(Gravity.CENTER);
			adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));	
			mainLayout.addView(topButtonsLayout);
			mainLayout.addView(adLayout);
			
			exitButton = new Button(appContext);
			exitButton.setOnClickListener(new Button.OnClickListener() {              
				public void onClick(View v) {
					finishActivity();
				}
			});
			// Looks up a drawable named "close_button" in the host app's package; getIdentifier
			// returns 0 when it is absent.
			exitButton.setBackgroundResource(getResources().getIdentifier("close_button", "drawable", appContext.getPackageName()));
			// Converts 35 dp to pixels, so a display density of 2.0 gives a 70-pixel square
			// button.
			int buttonWH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
			exitButton.setLayoutParams(new ViewGroup.LayoutParams(buttonWH,buttonWH));  
			topButtonsLayout.addView(exitButton);
			exitButton.setVisibility(View.INVISIBLE);
			
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null list means the request produced nothing, so the activity closes without
			// showing any view.
			if (appList == null){
				finishActivity();
			}
			else{
				Iterator<HashMap<String, String>> i = appList.iterator();				
				// The error flag is read from the first entry only; "1" closes the activity.
				if (!appList.get(0).get("is_error").toString().equals("1")) {
					// Each pass overwrites both URLs, so the last entry wins; with three entries,
					// the third one's icon and click URL are used.
					while (i.hasNext()){					
						HashMap<String,String> app = i.next();
						imageURL = app.get("x_app_icon");
						clickURL = app.get("x_click_url");
					}
					// The argument is passed but DownloadImageTask reads the imageURL field set
					// just above.
					new DownloadImageTask().execute(imageURL);  
				}
				else
					finishActivity();
			}
		}
	}
}
