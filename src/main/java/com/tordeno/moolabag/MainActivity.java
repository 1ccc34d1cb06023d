/*
 * Runs the web app inside a Cordova activity, sets up the Tapjoy and Kochava SDKs, and exposes
 * three Java objects to the page's JavaScript as TapjoyMoolabag, KochavaMoolabag and
 * MoolabagInterface. Page script drives the native side by calling their @JavascriptInterface
 * methods. KochavaInterface forwards each app event to the Kochava Tracker and the Facebook
 * AppEventsLogger, and all of its event methods except offerStart also log it to Firebase
 * Analytics. The bridge objects are inner classes that read the activity's logger and
 * mFirebaseAnalytics fields, so they depend on onCreate having assigned both.
 */
package com.tordeno.moolabag;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    /**
     * Shared log tag, also used by the nested bridge classes and by the Cordova LOG call in
     * openUrl.
     */
    public static String TAG = "MoolaBag Internal";
    /**
     * Facebook app events logger, created in onCreate and used by every KochavaInterface method.
     */
    private AppEventsLogger logger;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first because it loads the Cordova config that fills launchUrl,
        // which the loadUrl call below relies on.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Extras are null when the launching intent carried none, hence the check; when
        // cdvStartInBackground is true, the task is sent to the back at once instead of staying in
        // front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        Date date = new Date();
        // The current time in milliseconds becomes the cache-busting value, e.g. 12345 gives
        // launchUrl + "?cb=12345"; because it appends with '?', launchUrl is expected to carry no
        // query string of its own.
        long timeMilli = date.getTime();

        // This is to keep the client from caching index.html
        loadUrl(launchUrl.concat("?cb=" + Long.toString(timeMilli)));

        // Built from the application context so the logger does not hold on to this activity.
        logger = AppEventsLogger.newLogger(this.getApplicationContext());

        // TAPJOY
        Hashtable<String,Object> connectFlags = new Hashtable<String, Object>();
        // Tapjoy reads this option's value as the string "true", not a Boolean.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        String tapjoySDKKey = "YOUR_TAPJOY_SDK_KEY";

        // The connect result arrives asynchronously through this listener and is only logged;
        // nothing else in the activity waits for it.
        Tapjoy.connect(this, tapjoySDKKey, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.d(TAG,"Tapjoy connected.");
            }

            @Override
            public void onConnectFailure() {
                Log.e(TAG,"Tapjoy failed");
            }
        });


        // KOCHAVA
        Tracker.configure(new Tracker.Configuration(this.getApplicationContext())
                            .setAppGuid("YOUR_KOCHAVA_APP_GUID")
                            .setLogLevel(4)

                            .setAttributionUpdateListener(new AttributionUpdateListener() {
                                @Override
                                public void onAttributionUpdated(@NonNull String attribution) {
                                Log.d(TAG, attribution);
                                }

                                public void onAttributionReceived(@NonNull String attribution) {
                                    Log.d(TAG, "attribution from listener");
                                    Log.d(TAG, attribution);
                                }
                            })
        );

        // The cast assumes the Cordova engine's view is an android.webkit.WebView; in
        // CordovaActivity, loadUrl creates appView if it does not exist yet, so this line must
        // follow the loadUrl call.
        WebView webView = (WebView) appView.getEngine().getView();

        // JavaScript bridges
        webView.addJavascriptInterface(new TapjoyInterface(this), "TapjoyMoolabag");
        // Only methods marked @JavascriptInterface are callable from page script, under the name
        // given as the second argument.
        webView.addJavascriptInterface(new KochavaInterface(this), "KochavaMoolabag");
        webView.addJavascriptInterface(new MoolabagInterface(this), "MoolabagInterface");
        AppEventsLogger.augmentWebView( webView, getApplicationContext());
        // Assigned after the bridges are registered; KochavaInterface reads this field on each
        // call instead of caching it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


    }

    /**
     * Passes Tapjoy action ids from page script straight to the SDK, with no checks of its own.
     */
    class TapjoyInterface {
        Context mContext;

        TapjoyInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void actionComplete(String id) {
            Tapjoy.actionComplete(id);
        }

    }

    class KochavaInterface {

        Context mContext;
        /**
         * Fixed currency attached to every priced event on all three trackers; it must be a valid
         * ISO 4217 code, because offerComplete passes it to Currency.getInstance, which throws
         * IllegalArgumentException for an unknown code.
         */
        String currency = "USD";

        KochavaInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void registrationComplete(String provider, String userID) {
            Tracker.sendEvent(new Tracker.Event(8)
                    .setUserId(userID)
                    .setRegistrationMethod(provider)
            );

            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
            Log.d(TAG, "Kochava, Registration Completed.");
            Log.d(TAG, "FB event register "+FacebookSdk.getApplicationId());

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, provider);
            params.putString(FirebaseAnalytics.Param.CONTENT, userID);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
            Log.d(TAG, "Firebase, SIGN UP Completed: "+provider+" "+userID);
        }

        @JavascriptInterface
        public void registrationComplete() {
            Tracker.sendEvent(new Tracker.Event(8));

            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
            Log.d(TAG, "Kochava, Registration Completed.");
            Log.d(TAG, "FB event register "+FacebookSdk.getApplicationId());

            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
            Log.d(TAG, "Firebase, SIGN UP Completed");
        }

        @JavascriptInterface
        public void offerStart(String name) {
            // Sent only to Kochava and Facebook; no Firebase event is logged for an offer start.
            Tracker.sendEvent(new Tracker.Event(4)
                .setDescription(name)
            );

            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
            Log.d(TAG, "Kochava, Offer Started.");

        }

        @JavascriptInterface
        public void offerComplete(String itemName, String price) {
            // Prices arrive from JavaScript as strings, e.g. "1.99" gives 1.99; a null price
            // throws NullPointerException and a non-numeric one throws NumberFormatException,
            // before any tracker is called.
            Double priceD = Double.parseDouble(price);

            Tracker.sendEvent(new Tracker.Event(6)
                .setCurrency(currency)
                .setPrice(priceD)
                .setDescription(itemName)
            );

            // BigDecimal.valueOf goes through the double's canonical string, so 1.99 becomes
            // exactly 1.99 rather than its binary expansion.
            logger.logPurchase(BigDecimal.valueOf(priceD), Currency.getInstance(currency));
            Log.d(TAG, "Kochava, Offer Completed (PURCHASE): "+priceD);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putDouble(FirebaseAnalytics.Param.PRICE, priceD);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, itemName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
            Log.d(TAG, "Firebase, Offer Completed (ECOMMERCE_PURCHASE): "+priceD);
        }

        @JavascriptInterface
        public void tutorialComplete(String memo) {

            // The tutorial event carries a currency but no price on any of the three trackers.
            Tracker.sendEvent(new Tracker.Event(10)
                .setCurrency(currency)
                .setDescription(memo)
            );

            Bundle fbParams = new Bundle();
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT, memo);
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, fbParams);


            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, memo);
            // Firebase has no predefined constant used here, so a custom event name string is
            // logged.
            mFirebaseAnalytics.logEvent("tutorial_complete", params);
            Log.d(TAG, "Loaded (TUTORIAL_COMPLETE): ");
        }

        @JavascriptInterface
        public void achievementComplete(String achievement, String price) {
            // Parsed the same way as in offerComplete, so a bad price string stops the method
            // before any event is sent.
            Double priceD = Double.parseDouble(price);

            Tracker.sendEvent(new Tracker.Event(1)
                .setCurrency(currency)
                .setPrice(priceD)
                .setDescription(achievement)
            );

            Bundle fbParams = new Bundle();
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT, achievement);
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            // Logged under the same Facebook event name as achievedLevel, with the price as the
            // value to sum, so the two kinds of event are counted together on that side.
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, priceD, fbParams);
            Log.d(TAG, "Kochava, First Offer Achievement Complete (ACHIEVEMENT): "+priceD);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putDouble(FirebaseAnalytics.Param.PRICE, priceD);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, achievement);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, params);
            Log.d(TAG, "Firebase, First Offer (UNLOCK_ACHIEVEMENT): "+priceD);


        }

        @JavascriptInterface
        public void achievedLevel(String username, String price, String level) {
            // The username goes into each tracker's description or content field, and the level
            // string goes only to Facebook and Firebase.
            Double priceD = Double.parseDouble(price);

            Tracker.sendEvent(new Tracker.Event(5)
                .setCurrency(currency)
                .setPrice(priceD)
                .setDescription(username)
            );

            Bundle fbParams = new Bundle();
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT, username);
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            fbParams.putString(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, level);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, priceD, fbParams);
            Log.d(TAG, "Kochava, Achieved Level: "+priceD+", level :"+level);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putDouble(FirebaseAnalytics.Param.PRICE, priceD);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, username);
            params.putString(FirebaseAnalytics.Param.LEVEL, level);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
            Log.d(TAG, "Firebase, Achieved Level (LEVEL_UP): "+priceD);

        }

        @JavascriptInterface
        public void viewNotification(String name, String price, String tempID) {
            // tempID serves as the Kochava user id, the Facebook content id and the Firebase item
            // id, tying the same notification view together across the three trackers.
            Double priceD = Double.parseDouble(price);
            Tracker.sendEvent(new Tracker.Event(11)
                .setCurrency(currency)
                .setPrice(priceD)
                .setDescription(name)
                .setUserId(tempID)
            );

            Bundle fbParams = new Bundle();
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT, name);
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, tempID);
            // The fixed "Notification" content type is what tells these views apart from other
            // viewed-content events.
            fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Notification");
            logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, priceD, fbParams);
            Log.d(TAG, "Kochava, Viewed Notification: "+priceD+", userId :"+tempID);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            params.putDouble(FirebaseAnalytics.Param.PRICE, priceD);
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, tempID);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            Log.d(TAG, "Firebase, View Notification (VIEW_ITEM): "+priceD);

        }

        @JavascriptInterface
        public  String getCampaignName() {
            // Returned unchanged when anything fails, so page script receives an empty string
            // rather than an exception.
            String campaign_response = "";
            String responseStr = Tracker.getAttribution();
            try{
                JSONObject response = new JSONObject(responseStr);
                // Expects JSON shaped like {"attribution":{"campaign":"x"}}, which yields "x";
                // invalid JSON, a missing key or a value that is not an object all fall into the
                // catch.
                JSONObject attribution = (JSONObject) response.get("attribution");
                campaign_response = attribution.get("campaign").toString();

            } catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage());
            }
            return campaign_response;
        }

        @JavascriptInterface
        public String getAttribution() {
            String att = Tracker.getAttribution();
            Log.i("Kochava Attribution:", att);
            String responseStr = "{}";
            // An empty attribution string is replaced by "{}" so page script can always parse the
            // result as JSON.
            if(!Tracker.getAttribution().isEmpty()){
                responseStr = Tracker.getAttribution();
            }
            return responseStr;
        }
    }


    /**
     * Gives page script access to device actions: opening URLs outside the WebView, clearing
     * notifications and showing toasts.
     */
    class MoolabagInterface {
        Context mContext;

        MoolabagInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openUrl(String url) {
            try {
                // ACTION_VIEW with CATEGORY_BROWSABLE lets the system pick an app that handles the
                // URL's scheme; mContext is this activity, so no new-task flag is needed.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                String error = "Error loading url " + url;
                LOG.e(MainActivity.TAG, error, anfe);
                Toast toast = Toast.makeText(mContext, error, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @JavascriptInterface
        public void clearNotifications() {
            NotificationManager notificationManager = (NotificationManager)MainActivity.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted.
            notificationManager.cancelAll();
        }

        @JavascriptInterface
        public void clearNotification(String id) {
            NotificationManager notificationManager = (NotificationManager)MainActivity.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The id must be a decimal integer string, e.g. "42" cancels notification 42; other
            // text throws NumberFormatException, and only notifications posted without a tag are
            // matched.
            notificationManager.cancel(Integer.parseInt(id));
        }

        @JavascriptInterface
        public void showToast(String text) {
            // The text is shown as given, for the short toast duration.
            Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


}
