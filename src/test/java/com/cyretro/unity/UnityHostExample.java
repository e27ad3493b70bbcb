/*
 * Runs the whole flow once as a JUnit test, streaming the Robolectric log to standard output so
 * the app, ad SDK and Unity messages can be read in order. It asserts nothing, so it passes unless
 * a call throws.
 */
package com.cyretro.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmevex.buin.activity.GDMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's part while GDMainActivity runs, and prints what the app, the
 * channel SDK stand-in and Unity see. Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity( GDMainActivity.class ).setup();
        // Idles 2 s so the delayed SDK init runs before the rewarded request below.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2000 ) );

        MaxUnityAdManager manager = new MaxUnityAdManager();
        // The listener prints the configuration's country code and consent state once init hands
        // it over.
        manager.initializeSdkWithCompletionHandler( "zone", configuration ->
                System.out.println( "initialized: " + configuration.getCountryCode() + " " + configuration.getConsentDialogState() ) );
        manager.loadInterstitial( "inter" );
        System.out.println( "isInterstitialReady: " + manager.isInterstitialReady( "inter" ) );
        manager.showInterstitial( "inter", "menu" );
        System.out.println( "isRewardedAdReady: " + manager.isRewardedAdReady( "video" ) );
        manager.showRewardedAd( "video", "coins" );
        manager.createBanner( "banner", "bottom" );
        manager.showBanner( "banner" );
        manager.hideBanner( "banner" );

        // The sleep lets worker threads forward their events to Unity before the test ends and the
        // output stops.
        Thread.sleep( 500 );
    }
}
