/*
 * Drives MainActivity under Robolectric and checks what each of its three JavaScript bridges does
 * when the page calls it. Before each test, Start.start launches a fresh activity, Facebook
 * app-event logging is turned on and the log is emptied, so assertions see only output the test
 * caused. Bridge methods are reached through page(), which also fails if a method lacks
 * @JavascriptInterface, since a real page could not call it. Results are read from the log tags
 * that the Kochava and Tapjoy stubs and the Facebook SDK write, and from shadow toasts, started
 * intents and notifications.
 */
package com.tordeno.moolabag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.kochava.base.Tracker;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;

    @Before
    public void startApp() throws Exception {
        activity = Start.start(new Intent());
        // assertFacebookEvent depends on these two settings to find each app event under the
        // FacebookSDK.AppEvents tag.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Cleared after launch so start-up messages such as Tapjoy's failed connect don't reach
        // the exact-match log assertions.
        ShadowLog.clear();
    }

    /** Calls a bridge's method as the page does: by name, on the object that the web view holds, if it is annotated. */
    private Object page(String bridge, String method, String... args) throws Exception {
        // Id 100 is the id the activity gives its web view, as Start.main also assumes.
        Object target = shadowOf((WebView) activity.findViewById(100)).getJavascriptInterface(bridge);
        // getMethods lists public methods, inherited ones included; a method is matched by name
        // and argument count, the way the page calls it.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                assertTrue(method + " is hidden from the page", candidate.isAnnotationPresent(JavascriptInterface.class));
                // Every argument is a String, as the page sends it; the cast spreads args as the
                // whole argument array instead of one argument.
                return candidate.invoke(target, (Object[]) args);
            }
        }
        // Reached when no public method has that name with that many parameters, e.g.
        // registrationComplete with one argument.
        throw new AssertionError(bridge + " has no " + method);
    }

    private static String log(String tag) {
        // Joins every message under the tag with newlines, so one entry gives exactly its message
        // and none gives "".
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private static void assertFacebookEvent(String... parts) {
        String events = log("FacebookSDK.AppEvents");
        for (String part : parts) {
            // Substring checks, because each logged event holds more JSON than the tests pin down.
            assertTrue(part + " in " + events, events.contains(part));
        }
    }

    @Test
    public void startLoadsThePageWithItsBridgesAndGoesToTheBackOnlyWhenAsked() throws Exception {
        // Taken before the relaunch so the cb value can be bounded by the clock on both sides.
        long before = System.currentTimeMillis();
        activity = Start.start(new Intent());
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(100));
        String url = webView.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost/index.html?cb="));
        // Everything after the first '=' is the cb value, as the URL has no earlier '='.
        long cb = Long.parseLong(url.substring(url.indexOf("=") + 1));
        assertTrue(before <= cb && cb <= System.currentTimeMillis());
        assertTrue(webView.getJavascriptInterface("TapjoyMoolabag") instanceof MainActivity.TapjoyInterface);
        assertTrue(webView.getJavascriptInterface("KochavaMoolabag") instanceof MainActivity.KochavaInterface);
        assertTrue(webView.getJavascriptInterface("MoolabagInterface") instanceof MainActivity.MoolabagInterface);
        // Exactly one message: the Tapjoy stub's connect always fails through its listener, and
        // the @Before launch's messages were cleared.
        assertEquals("Tapjoy failed", log(MainActivity.TAG));
        // The Kochava stub logs the guid passed to configure, so this checks the value the
        // activity configured.
        assertTrue(log("Kochava").contains("app guid YOUR_KOCHAVA_APP_GUID"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Start.start copies this extra into the launch intent; set to true, the activity must
        // move its task to the back.
        activity = Start.start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void tapjoyActionComplete() throws Exception {
        page("TapjoyMoolabag", "actionComplete", "offer_wall_7");
        assertEquals("Action complete: offer_wall_7", log("Tapjoy"));
    }

    @Test
    public void registrationComplete() throws Exception {
        page("KochavaMoolabag", "registrationComplete", "google", "user42");
        // The stub keeps fields in insertion order, so this also pins that the bridge sets user_id
        // before registration_method, though the page passes the method first.
        assertEquals("Event 8 {user_id=user42, registration_method=google}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_complete_registration\"");

        ShadowLog.clear();
        // With no arguments page() picks the zero-parameter method, which sends the same event
        // with no fields.
        page("KochavaMoolabag", "registrationComplete");
        assertEquals("Event 8 {}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_complete_registration\"");
    }

    @Test
    public void offerStart() throws Exception {
        page("KochavaMoolabag", "offerStart", "Gold pack");
        assertEquals("Event 4 {description=Gold pack}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_initiated_checkout\"");
    }

    @Test
    public void offerComplete() throws Exception {
        page("KochavaMoolabag", "offerComplete", "Gold pack", "4.99");
        // The order currency, price, description shows the bridge sets currency first; "4.99" is
        // parsed to a double and logs back as 4.99.
        assertEquals("Event 6 {currency=USD, price=4.99, description=Gold pack}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_purchase\"", "\"fb_currency\":\"USD\"", "\"_valueToSum\":4.99");
    }

    @Test
    public void tutorialComplete() throws Exception {
        page("KochavaMoolabag", "tutorialComplete", "intro");
        assertEquals("Event 10 {currency=USD, description=intro}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_tutorial_completion\"", "\"fb_content\":\"intro\"");
    }

    @Test
    public void achievementComplete() throws Exception {
        page("KochavaMoolabag", "achievementComplete", "first_offer", "2.5");
        assertEquals("Event 1 {currency=USD, price=2.5, description=first_offer}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_level_achieved\"", "\"_valueToSum\":2.5");
    }

    @Test
    public void achievedLevel() throws Exception {
        // Arguments are a name, a price and a level; the level "3" reaches only the Facebook
        // event, not the Kochava fields.
        page("KochavaMoolabag", "achievedLevel", "sam", "1.0", "3");
        assertEquals("Event 5 {currency=USD, price=1.0, description=sam}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_level_achieved\"", "\"fb_mobile_level_achieved\":\"3\"");
    }

    @Test
    public void viewNotification() throws Exception {
        page("KochavaMoolabag", "viewNotification", "bonus", "0.5", "77");
        // The third argument becomes both the Kochava user_id and the Facebook content id.
        assertEquals("Event 11 {currency=USD, price=0.5, description=bonus, user_id=77}", log("Kochava"));
        assertFacebookEvent("\"_eventName\":\"fb_mobile_content_view\"", "\"fb_content_type\":\"Notification\"", "\"fb_content_id\":\"77\"");
    }

    @Test
    public void attributionAndCampaignNameBeforeAndAfterKochavaAnswers() throws Exception {
        // Before any attribution arrives the stub holds "", yet the bridge answers "{}", and the
        // missing campaign leaves a log message.
        assertEquals("{}", page("KochavaMoolabag", "getAttribution"));
        assertEquals("", page("KochavaMoolabag", "getCampaignName"));
        assertFalse(log(MainActivity.TAG).isEmpty());

        String attribution = "{\"attribution\":{\"campaign\":\"spring\"}}";
        // The stub hands the JSON to the listener the activity passed to configure, and the
        // activity logs it; the log ends with the full string.
        Tracker.setAttribution(attribution);
        assertTrue(log(MainActivity.TAG).endsWith(attribution));
        assertEquals(attribution, page("KochavaMoolabag", "getAttribution"));
        // The campaign name is read from the campaign field inside the attribution object.
        assertEquals("spring", page("KochavaMoolabag", "getCampaignName"));

        Tracker.setAttribution("{\"attribution\":{}}");
        // Cleared after setAttribution's own log line, so the check below sees only what
        // getCampaignName logs.
        ShadowLog.clear();
        // An attribution object without a campaign gives "" and a log message, like no attribution
        // at all.
        assertEquals("", page("KochavaMoolabag", "getCampaignName"));
        assertFalse(log(MainActivity.TAG).isEmpty());
    }

    @Test
    public void openUrlStartsABrowsableViewOrToastsTheError() throws Exception {
        page("MoolabagInterface", "openUrl", "https://example.com/offer");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/offer", intent.getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws; the
        // made-up scheme ensures that, and the bridge turns the failure into the toast and log
        // below.
        shadowOf(activity.getApplication()).checkActivities(true);
        page("MoolabagInterface", "openUrl", "nothing:opens-this");
        assertEquals("Error loading url nothing:opens-this", ShadowToast.getTextOfLatestToast());
        assertEquals("Error loading url nothing:opens-this", log(MainActivity.TAG));
    }

    @Test
    public void clearNotificationAndClearNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Notification notification = new Notification.Builder(activity, "offers").build();
        manager.notify(1, notification);
        manager.notify(2, notification);

        // The id arrives from the page as a string; only notification 1 is cancelled, 2 stays.
        page("MoolabagInterface", "clearNotification", "1");
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));

        page("MoolabagInterface", "clearNotifications");
        assertEquals(0, notifications.size());
    }

    @Test
    public void showToast() throws Exception {
        page("MoolabagInterface", "showToast", "Welcome back");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }
}
