/*
 * Drives the Unity ad plug-in's manager under Robolectric and checks two things: what it sends to
 * Unity, which shows up as log lines tagged Unity with a fixed prefix, and which positions the
 * app's ad callback was asked to show, logged under unityShowAd. Most tests first build
 * GDMainActivity and idle the main looper 2 s, so the positions are registered and the delayed SDK
 * init has run. Events arrive from worker threads, so the helpers poll the log with a bound and
 * compare sorted names rather than order. setUp clears the static state that Robolectric keeps
 * across tests.
 */
package com.cyretro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.evmevex.buin.activity.GDMainActivity;
import com.evmevex.buin.activity.StaticState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MaxUnityAdManagerTest
{
    /**
     * UnitySendMessage logs object.method followed by a colon and the message, so every event
     * forwarded to Unity starts with this prefix and then its payload.
     */
    private static final String PREFIX = "MaxSdkCallbacks.ForwardEvent: ";

    /**
     * JUnit makes a new test object per test, so this manager is fresh each time, while static
     * state is cleared in setUp.
     */
    private final MaxUnityAdManager manager = new MaxUnityAdManager();

    @Before
    public void setUp() throws Exception
    {
        StaticState.reset();
    }

    private void startApp()
    {
        Robolectric.buildActivity( GDMainActivity.class ).setup();
        // Advances the main looper 2 s so the SDK init posted after start has run and rewarded
        // requests can succeed.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2000 ) );
    }

    /**
     * Waits (bounded) for the plug-in's worker threads to send count messages to Unity, then a
     * little longer so that an extra one shows too.
     */
    private List<String> unityMessages(int count) throws InterruptedException
    {
        // Polls every 20 ms for at most 250 rounds, about 5 s, until count messages exist. On
        // timeout it goes on with fewer, and the caller's asserts then fail.
        for ( int i = 0; i < 250 && ShadowLog.getLogsForTag( "Unity" ).size() < count; i++ )
        {
            Thread.sleep( 20 );
        }
        // The extra 100 ms lets a surplus message arrive, so tests that assert an exact size catch
        // it.
        Thread.sleep( 100 );
        List<String> messages = new ArrayList<>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
        {
            // Every Unity message must carry the prefix; only the payload after it is returned for
            // parsing.
            assertTrue( item.msg.startsWith( PREFIX ) );
            messages.add( item.msg.substring( PREFIX.length() ) );
        }
        return messages;
    }

    /** The event names, sorted, since the worker threads may deliver them in either order. */
    private List<String> eventNames(int count) throws Exception
    {
        List<String> names = new ArrayList<>();
        for ( String message : unityMessages( count ) )
        {
            names.add( new JSONObject( message ).getString( "name" ) );
        }
        Collections.sort( names );
        return names;
    }

    private boolean appShowed(String pos)
    {
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "unityShowAd" ) )
        {
            // Matches by suffix, so the logged message must end with the position name the app was
            // asked to show.
            if ( item.msg.endsWith( pos ) ) return true;
        }
        return false;
    }

    @Test
    public void initializeGivesListenerConfigurationAndSendsInitializedEvent() throws Exception
    {
        List<AppLovinSdkConfiguration> configurations = new ArrayList<>();
        // The two-argument form hands the listener its configuration at once: it is read right
        // after the call, with no waiting.
        manager.initializeSdkWithCompletionHandler( "zone", configurations::add );
        assertEquals( "zh_CN", configurations.get( 0 ).getCountryCode() );
        assertEquals( AppLovinSdkConfiguration.ConsentDialogState.APPLIES, configurations.get( 0 ).getConsentDialogState() );

        MaxUnityAdManager.BackgroundCallback background = name -> {};
        // The five-argument form must store the background callback in the static field and must
        // not call the listener.
        manager.initializeSdkWithCompletionHandler( "key", "", "", background, configuration -> fail( "listener called" ) );
        assertEquals( background, MaxUnityAdManager.backgroundCallback );

        // Each init form forwards one OnSdkInitializedEvent, so exactly two arrive. All their
        // fields are strings, including the success flag and a consent state of 0.
        List<String> messages = unityMessages( 2 );
        assertEquals( 2, messages.size() );
        for ( String message : messages )
        {
            JSONObject event = new JSONObject( message );
            assertEquals( "OnSdkInitializedEvent", event.getString( "name" ) );
            assertEquals( "0", event.getString( "consentDialogState" ) );
            assertEquals( "zh_CN", event.getString( "countryCode" ) );
            assertEquals( "true", event.getString( "isSuccessfullyInitialized" ) );
        }
    }

    @Test
    public void interstitialLoadsAndShowsThroughAppCallback() throws Exception
    {
        startApp();
        // Readiness is expected once startApp has let the activity register the interstitial
        // position.
        assertTrue( manager.isInterstitialReady( "inter" ) );
        manager.loadInterstitial( "inter" );
        manager.showInterstitial( "inter", "menu" );
        assertTrue( appShowed( "intervalmainmenu" ) );
        // Load sends the loaded event and show sends displayed and hidden. Names are sorted, so
        // the expected list is alphabetical, not firing order.
        assertEquals( List.of( "OnInterstitialDisplayedEvent", "OnInterstitialHiddenEvent", "OnInterstitialLoadedEvent" ), eventNames( 3 ) );
    }

    @Test
    public void rewardedAdShowsThroughAppCallbackAndSendsReward() throws Exception
    {
        startApp();
        // Startup has registered the video position and run the SDK init, so the request can be
        // granted.
        assertTrue( manager.isRewardedAdReady( "video" ) );
        manager.showRewardedAd( "video", "coins" );
        assertTrue( appShowed( "videofreecoin" ) );
        // A granted reward adds the received-reward event to loaded, displayed and hidden, four in
        // all.
        assertEquals( List.of( "OnRewardedAdDisplayedEvent", "OnRewardedAdHiddenEvent", "OnRewardedAdLoadedEvent", "OnRewardedAdReceivedRewardEvent" ), eventNames( 4 ) );
        for ( String message : unityMessages( 4 ) )
        {
            JSONObject event = new JSONObject( message );
            // Every event carries the ad unit id passed in. The reward event also carries a fixed
            // label and an amount of 0, both as strings.
            assertEquals( "video", event.getString( "adUnitId" ) );
            if ( event.getString( "name" ).equals( "OnRewardedAdReceivedRewardEvent" ) )
            {
                assertEquals( "label", event.getString( "rewardLabel" ) );
                assertEquals( "0", event.getString( "rewardAmount" ) );
            }
        }
    }

    @Test
    public void rewardedAdBeforeAdAppIsSetUpSendsDisplayedAndHiddenOnly() throws Exception
    {
        // Without startApp no position is registered, so the ad is not ready. Showing still sends
        // displayed and hidden, but no loaded or reward event.
        assertFalse( manager.isRewardedAdReady( "video" ) );
        manager.showRewardedAd( "video", "coins" );
        assertEquals( List.of( "OnRewardedAdDisplayedEvent", "OnRewardedAdHiddenEvent" ), eventNames( 2 ) );
    }

    @Test
    public void rewardCallSendsThreeKeyValueEvents() throws Exception
    {
        // RewardCall used on its own sends three events as key=value lines, not JSON. Note its
        // label is OK, unlike the label sent through the app path above.
        new MaxUnityAdManager.RewardCall( manager, "key" ).onReward( true, "" );
        List<List<String>> events = new ArrayList<>();
        for ( String message : unityMessages( 3 ) )
        {
            // Splitting on newlines and sorting makes each event an order-free list, matched below
            // against exact line sets.
            List<String> lines = new ArrayList<>( List.of( message.split( "\n" ) ) );
            Collections.sort( lines );
            events.add( lines );
        }
        assertEquals( 3, events.size() );
        assertTrue( events.contains( List.of( "adUnitId=key", "name=OnRewardedAdDisplayedEvent" ) ) );
        assertTrue( events.contains( List.of( "adUnitId=key", "name=OnRewardedAdReceivedRewardEvent", "rewardAmount=0", "rewardLabel=OK" ) ) );
        assertTrue( events.contains( List.of( "adUnitId=key", "name=OnRewardedAdHiddenEvent" ) ) );
    }

    @Test
    public void bannerShowsOnceUntilHidden() throws Exception
    {
        startApp();
        manager.createBanner( "banner", "bottom" );
        manager.showBanner( "banner" );
        // A second show while the banner is already showing must not reach the app again, so the
        // count stays at 1.
        manager.showBanner( "banner" );
        assertEquals( 1, ShadowLog.getLogsForTag( "unityShowAd" ).size() );
        manager.hideBanner( "banner" );
        // Hiding clears the showing flag, so the next show reaches the app again, which makes 2.
        manager.showBanner( "banner" );
        assertEquals( 2, ShadowLog.getLogsForTag( "unityShowAd" ).size() );
        assertTrue( appShowed( "banneringame" ) );
        manager.destroyBanner( "banner" );
        // Create and destroy are each logged once under their own tags.
        assertEquals( 1, ShadowLog.getLogsForTag( "createBanner" ).size() );
        assertEquals( 1, ShadowLog.getLogsForTag( "destroyBanner" ).size() );
    }

    @Test
    public void variablesUpdateSendsKeyValueEvent() throws Exception
    {
        manager.onVariablesUpdate( new Bundle() );
        // An empty Bundle yields only the name line, and every key=value line ends in a newline.
        assertEquals( List.of( "name=OnVariablesUpdatedEvent\n" ), unityMessages( 1 ) );
    }

    @Test
    public void staticHelpersForwardJsonAndWriteKeyValueLines() throws Exception
    {
        // propsStrFromDictionary writes one key=value line per entry, while forwardUnityEvent
        // sends the JSON text unchanged.
        assertEquals( "name=X\n", MaxUnityAdManager.propsStrFromDictionary( Map.of( "name", "X" ) ) );
        MaxUnityAdManager.forwardUnityEvent( new JSONObject().put( "name", "X" ) );
        assertEquals( List.of( "{\"name\":\"X\"}" ), unityMessages( 1 ) );
    }
}
