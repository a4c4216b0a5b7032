/*
 * Holds process-wide shared state and the app's single Volley queue. onCreate sets each public
 * field to a starting value and records this object as the instance that getInstance returns, so
 * getInstance yields null until the platform has run onCreate. The request queue and image loader
 * are built on first use and then reused. Requests are tagged as they are queued, so
 * cancelPendingRequests can drop them as a group by tag.
 */
package com.melrelia.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.controller.VerifyNumberSecondController;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseCrashReporting;

public class AppController extends Application  {
/**
 * Other classes read and write these public fields directly through getInstance(). The Boolean
 * wrappers stay null until onCreate assigns them, so unboxing one earlier throws a
 * NullPointerException.
 */
public Boolean notified,reloadConnectedNumbers;
    public int callCount;
    public String title, message, dialogMessage;
    public String calledNumber,receivedNumber;
    public Boolean singleUser ;
 
    public static final String TAG = AppController.class.getSimpleName();
 
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    public  Boolean reload ,updateTwitterKey,editProfileMode,isCallCancelled,startHandlingPacket,startHandlingIncomingPacket,isPrimary,fromSettings;
    public VerifyController verifyController;
    public HomeScreenController homeScreenController;
    public VerifyNumberSecondController verifySecondController;
    private static AppController mInstance;

   
    private Thread.UncaughtExceptionHandler defaultUEH; 

     private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                 PendingIntent intent=PendingIntent.getActivity(getBaseContext(), 192837, new Intent(getBaseContext(), MainActivity.class),PendingIntent.FLAG_ONE_SHOT);

                 AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);
                 mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,5000, intent);
                 System.exit(2);

                 defaultUEH.uncaughtException(thread, ex);
            }
        };

    
      public void onCreate() { 
                super.onCreate(); 
             
                // Crash reporting and analytics share one try block. If either throws, the error
                // is only logged and the field defaults below are still assigned; if enable
                // throws, the Mixpanel call is skipped.
                try {
                    ParseCrashReporting.enable(this);
                    // Mixpanel
                    MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mix_panel_token));
                } catch (Exception e) {
                    e.printStackTrace();
                }
              
                notified=false;
                reloadConnectedNumbers=false;

                title=getResources().getString(R.string.app_name);
                message="You have missed calls";
                dialogMessage="";
                callCount=-1;
                singleUser=true;
                mInstance = this; 
                reload=false; 
                calledNumber="";
                updateTwitterKey=false;
                editProfileMode=false;
                isCallCancelled=false;
                verifyController=null;
                verifySecondController=null;
                startHandlingPacket=false;
                startHandlingIncomingPacket=false;
                homeScreenController=null;
                isPrimary=true;
                fromSettings=false;
                receivedNumber="";
      } 

    

    public static synchronized AppController getInstance() {
        return mInstance;
    }
 
    /**
     * The queue is created with the application context on the first call, so it is not tied to
     * any activity. Every later call returns that same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
 
        return mRequestQueue;
    }
 
    public ImageLoader getImageLoader() {
        // This call is made for its side effect: it ensures mRequestQueue is non-null before the
        // loader below is built from that field.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue,
                    new LruBitmapCache());
        }
        return this.mImageLoader;
    }
 
    public <T> void addToRequestQueue(Request<T> req, String tag) {
    	 
        // A null or empty tag falls back to TAG. Such requests are then cancelled by
        // cancelPendingRequests(TAG) together with those added without a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
     
    public <T> void addToRequestQueue(Request<T> req) {
    	 
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
     
    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued, the queue does not exist yet and there is nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

  

     
}
