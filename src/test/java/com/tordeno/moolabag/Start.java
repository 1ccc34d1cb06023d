package com.tordeno.moolabag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its Android host: `mvn -q test -Dtest=Start`.
 * It does the host's part that Robolectric leaves out, and no more; tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the providers that the manifest declares, then launches its launcher activity, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void main() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = start(new Intent());
        System.out.println("Loaded " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }
}
