/*
 * Answers the ad calls a Unity game makes to a MAX-style plugin by routing them to GameApi and
 * AdManager, then reports the results back as MAX callback events that it builds locally rather
 * than receiving from an ad network. Each event becomes either a JSON object (through
 * getDefaultAdEventParameters) or a key=value string (through propsStrFromDictionary). It is then
 * queued on one static three-thread pool that calls UnitySendMessage on the "MaxSdkCallbacks"
 * object. The static backgroundCallback, set only by the five-argument initializer, receives
 * events that are forwarded with isAsync true. Because the pool runs up to three tasks at once,
 * events queued back to back may reach Unity out of order.
 */
package com.cyretro.unity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import celb.utils.MLog;
import celb.work.AdManager;
import celb.work.AdPositon;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.unity3d.player.UnityPlayer;

import gamelib.GameApi;
import gamelib.api.IRewardCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public class MaxUnityAdManager
{
    private static final String TAG = "MaxUnityAdManager";

    private static final String                    VERSION                                 = "2.3.0";
    private static final String                    SERIALIZED_KEY_VALUE_PAIR_SEPARATOR     = String.valueOf( ( char ) 29 );
    private static final String                    SERIALIZED_KEY_VALUE_SEPARATOR          = String.valueOf( ( char ) 28 );

    /**
     * Static, so every instance shares whichever callback the five-argument initializer stored
     * last; it is read on pool threads.
     */
    public static BackgroundCallback backgroundCallback;

    /**
     * Three core threads built by SdkThreadFactory carry every forwarded event, so no Unity call
     * runs on the caller's thread.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor( 3, new SdkThreadFactory() );

    private final Map<String, String>  mAdViewPositions = new HashMap<>( 2 );

    /**
     * Receives events that are forwarded in the background instead of to Unity.
     */
    public interface BackgroundCallback {
        void onEvent(String name);
    }

    public interface Listener
    {
        void onSdkInitializationComplete(AppLovinSdkConfiguration configuration);
    }

    private JSONObject createAdWaterfallInfo()
    {
        return new JSONObject();
    }

    /**
     * Splits the string first on char 29 into pairs, then each pair on char 28 into key and value;
     * a pair that does not give exactly two parts is dropped. Example: "a<28>1<29>b<29>c<28>"
     * gives {a=1}, because "b" has no separator and String.split removes the trailing empty value
     * of "c". A later duplicate key overwrites the earlier one, and null or empty input returns
     * Collections.emptyMap(), which cannot be modified.
     */
    private static Map<String, String> deserializeEventParameters(String serializedString)
    {
        if ( !TextUtils.isEmpty( serializedString ) )
        {
            String[] keyValuePairs = serializedString.split( SERIALIZED_KEY_VALUE_PAIR_SEPARATOR );
            Map<String, String> eventParameters = new HashMap<>( keyValuePairs.length );

            for ( String keyValuePair : keyValuePairs )
            {
                String[] keyValue = keyValuePair.split( SERIALIZED_KEY_VALUE_SEPARATOR );
                if ( keyValue.length == 2 )
                {
                    eventParameters.put( keyValue[0], keyValue[1] );
                }
            }
            return eventParameters;
        }
        else
        {
            return Collections.emptyMap();
        }
    }

    public static void forwardUnityEvent(final JSONObject args)
    {
        forwardUnityEvent(args, false);
    }

    /**
     * 将需要的回调通过此方法回调给用户侧(Unity)
     * @param isAsync 为true时交给backgroundCallback处理
     */
    private static void forwardUnityEvent(final JSONObject args, boolean isAsync)
    {
        // toString runs on the pool thread, so the object is serialized only when the task runs,
        // not when it is queued.
        sThreadPoolExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String message = args.toString();
                if ( isAsync )
                {
                    backgroundCallback.onEvent( message );
                }else {
                    UnityPlayer.UnitySendMessage( "MaxSdkCallbacks", "ForwardEvent", message );
                }
            }
        });
    }

    /**
     * Sends the map as the newline-separated key=value text from propsStrFromDictionary rather
     * than as JSON; onVariablesUpdate and onUserRewarded report through this path.
     */
    private static void forwardUnityEventWithArgs(final Map<String, String> args)
    {
        sThreadPoolExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                UnityPlayer.UnitySendMessage("MaxSdkCallbacks", "ForwardEvent", propsStrFromDictionary(args));
            }
        });
    }

    /**
     * Fills the fields of a MAX ad-info payload with fixed values: empty strings everywhere except
     * adUnitId, a placement of "str" and an empty waterfallInfo object. Nothing here describes a
     * real ad.
     */
    private JSONObject getAdInfo(final String adUnitId)
    {
        JSONObject adInfo = new JSONObject();

        JsonUtils.putString( adInfo, "adUnitId", adUnitId );
        JsonUtils.putString( adInfo, "adFormat", "" );
        JsonUtils.putString( adInfo, "networkName", "" );
        JsonUtils.putString( adInfo, "networkPlacement", "" );
        JsonUtils.putString( adInfo, "creativeId", "" );
        JsonUtils.putString( adInfo, "placement", "str" );
        JsonUtils.putString( adInfo, "revenue", "" );
        JsonUtils.putString( adInfo, "revenuePrecision", "" );

        JsonUtils.putJSONObject( adInfo, "waterfallInfo", createAdWaterfallInfo() );

        return adInfo;
    }

    /**
     * 生成基础回调，即我们主动向回调放入一个eventName
     */
    private JSONObject getDefaultAdEventParameters(String name, String adUnitId)
    {
        JSONObject adInfo = getAdInfo( adUnitId );
        JsonUtils.putString( adInfo, "name", name );

        return adInfo;
    }

    /**
     * Writes each entry as key=value followed by "\n", in the map's iteration order, which a
     * HashMap leaves undefined. Example: {name=X} gives "name=X\n", and an empty map gives "".
     */
    public static String propsStrFromDictionary(final Map<String, String> dic)
    {
        final StringBuilder builder = new StringBuilder( 64 );
        for ( final Map.Entry<String, String> entry : dic.entrySet() )
        {
            builder.append( entry.getKey() ).append( "=" ).append( entry.getValue() ).append( "\n" );
        }

        return builder.toString();
    }

    public void loadVariables() {}

    // region Banners

    public void createBanner(final String adUnitId, final String bannerPosition)
    {
        MLog.info("createBanner", adUnitId);
    }

    /**
     * Ignores adUnitId and always uses the "banneringame" position; it shows ads only when
     * AdManager knows that position and its canShow() returns true.
     */
    public void showBanner(final String adUnitId)
    {
        AdPositon adPositon = AdManager.instance().get("banneringame");
        if (adPositon != null && adPositon.canShow()) {
            AdManager.instance().showPosAds("banneringame", "TimerTask");
        }
    }

    public void hideBanner(final String adUnitId)
    {
        MLog.info("hideBanner", adUnitId);
        GameApi.hiddenBanner();
    }

    public void destroyBanner(final String adUnitId)
    {
        MLog.info("destroyBanner", adUnitId);
    }

    public void setBannerBackgroundColor(final String adUnitId, String hexColorCode) {}

    public void setBannerPlacement(final String adUnitId, String adPlacement) {}

    public void setBannerExtraParameter(final String adUnitId, final String key, final String value) {}

    // endregion

    public void onVariablesUpdate(Bundle bundle)
    {
        // The bundle is ignored; Unity only receives the event name.
        Map<String, String> eventParameters = new HashMap<>( 1 );
        eventParameters.put( "name", "OnVariablesUpdatedEvent");
        forwardUnityEventWithArgs(eventParameters);
    }

    // region Interstitials

    public boolean isInterstitialReady(final String adUnitId)
    {
        MLog.impo("isInterstitialReady", adUnitId);
        // The answer comes from GameApi and is the same for every ad unit id.
        return GameApi.isInterstialReady();
    }

    public void showInterstitial(final String adUnitId, final String placement)
    {
        // Queues the displayed and hidden events right after requesting the ad, without waiting
        // for the ad to open or close, so Unity is told the interstitial finished whether or not
        // one appeared.
        GameApi.postShowInter("level_fail", "var1:"+adUnitId+ " var2:"+placement);

        forwardUnityEvent(getDefaultAdEventParameters("OnInterstitialDisplayedEvent", adUnitId));
        forwardUnityEvent(getDefaultAdEventParameters("OnInterstitialHiddenEvent", adUnitId));
    }

    public void setInterstitialExtraParameter(final String adUnitId, final String key, final String value)
    {
    }

    public void loadInterstitial(final String adUnitId)
    {
        // Nothing is loaded; Unity is told at once that the interstitial is loaded, so it can call
        // showInterstitial next.
        forwardUnityEvent(getDefaultAdEventParameters("OnInterstitialLoadedEvent", adUnitId));
    }

    // endregion


    // region Rewarded Ads

    static class RewardCall implements IRewardCall {
        /**
         * Wraps a manager and an ad unit id so that a GameApi reward callback can report back to
         * that manager.
         */
        MaxUnityAdManager mAdManager;
        String mAdUnitId;
        public RewardCall(MaxUnityAdManager adManager,String adUnitId){
            mAdManager = adManager;
            mAdUnitId = adUnitId;
        }
        @Override
        public void onReward(boolean bReward, String ext) {
            // The reward flag and ext are not checked; every callback is treated as a granted
            // reward.
            if(mAdManager!=null){
                mAdManager.onUserRewarded(mAdUnitId);
            }
        }
    }

    /**
     * Sends the displayed, reward and hidden events in that order, as key=value strings. The
     * reward has the label "OK" and an amount of "0".
     */
    public void onUserRewarded(final String adUnitId)
    {
        Map<String, String> displayedParams = new HashMap<>(2);
        displayedParams.put("name", "OnRewardedAdDisplayedEvent");
        displayedParams.put("adUnitId", adUnitId);
        forwardUnityEventWithArgs(displayedParams);

        Map<String, String> argMap = new HashMap<>( 4 );
        argMap.put( "name", "OnRewardedAdReceivedRewardEvent" );
        argMap.put( "adUnitId", adUnitId );
        argMap.put( "rewardLabel", "OK");
        argMap.put( "rewardAmount", "0");
        forwardUnityEventWithArgs( argMap );

        Map<String, String> hiddenParams = new HashMap<>(2);
        hiddenParams.put("name", "OnRewardedAdHiddenEvent");
        hiddenParams.put("adUnitId", adUnitId);
        forwardUnityEventWithArgs(hiddenParams);
    }

    public boolean isRewardedAdReady(final String adUnitId)
    {
        MLog.impo("isRewardedAdReady", adUnitId);
        return GameApi.isVideoReady();
    }

    public void showRewardedAd(final String adUnitId, final String placement)
    {
        MLog.info("showRewardedVideo ", "placementId: <s:" + adUnitId+" s2:"+placement + ">");
        // When no video is ready, Unity still receives a displayed and a hidden event with no
        // reward event between them, which ends its ad flow without a reward.
        if (!GameApi.isVideoReady()) {
            forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdDisplayedEvent", adUnitId));
            forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdHiddenEvent", adUnitId));
            return;
        }
        if ( GameApi.isVideoReady() ) {
            GameApi.postShowVideo(new IRewardCall() {
                @Override
                public void onReward(boolean bReward, String ext) {
                    // Runs whatever bReward is: it reports displayed, then a reward with the label
                    // "label" and an amount of "0", then hidden, then loaded, so Unity counts the
                    // next rewarded ad as ready.
                    forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdDisplayedEvent", adUnitId));

                    JSONObject args = getDefaultAdEventParameters("OnRewardedAdReceivedRewardEvent", adUnitId);
                    JsonUtils.putString( args, "rewardLabel", "label" );
                    JsonUtils.putString( args, "rewardAmount", "0");
                    forwardUnityEvent( args);

                    forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdHiddenEvent", adUnitId));

                    forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdLoadedEvent", adUnitId));

                }
            }, placement);
        }
    }

    public void setRewardedAdExtraParameter(final String adUnitId, final String key, final String value)
    {
    }

    // endregion

    public void trackEvent(final String event, final String parameters) {}

    // region SDK Initialization

    public void initializeSdkWithCompletionHandler(final String zone, final Listener initializationListener) {
        // The configuration handed to the listener reports the country "zh_CN" and a consent state
        // of APPLIES.
        AppLovinSdkConfiguration appLovinSdkConfiguration = new AppLovinSdkConfiguration()
        {
            @Override
            public String getCountryCode()
            {
                return "zh_CN";
            }

            @Override
            public ConsentDialogState getConsentDialogState()
            {
                return ConsentDialogState.APPLIES;
            }
        };

        // The listener is called synchronously, before the init event is queued, and it must not
        // be null.
        initializationListener.onSdkInitializationComplete(appLovinSdkConfiguration);

        JSONObject initInfo = new JSONObject();

        JsonUtils.putString(initInfo, "name", "OnSdkInitializedEvent");
        // The event carries the ordinal of UNKNOWN, turned into a string, rather than the APPLIES
        // state of the configuration above.
        JsonUtils.putString(initInfo, "consentDialogState", String.valueOf(AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN.ordinal()));
        JsonUtils.putString(initInfo, "countryCode", "zh_CN");
        JsonUtils.putString(initInfo, "isSuccessfullyInitialized", String.valueOf(true));

        forwardUnityEvent(initInfo);
    }
    /**
     * Only stores the background callback and reports success to Unity; the keys and ad unit lists
     * are ignored, and the listener is never called.
     */
    public void initializeSdkWithCompletionHandler(final String sdkKey, final String adUnitIds, final String excludeAdUnitIds, BackgroundCallback callback, final Listener initializationListener) {
        backgroundCallback = callback;

        JSONObject initInfo = new JSONObject();

        JsonUtils.putString(initInfo, "name", "OnSdkInitializedEvent");
        JsonUtils.putString(initInfo, "consentDialogState", String.valueOf(AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN.ordinal()));
        JsonUtils.putString(initInfo, "countryCode", "zh_CN");
        JsonUtils.putString(initInfo, "isSuccessfullyInitialized", String.valueOf(true));

        forwardUnityEvent(initInfo);
    }

    // endregion

    private static class BannerSize
    {
        private final int mWidthDp;
        private final int mHeightDp;

        private BannerSize(final int widthDp, final int heightDp)
        {
            mWidthDp = widthDp;
            mHeightDp = heightDp;
        }
    }

    private static class SdkThreadFactory
            implements ThreadFactory
    {
        @Override
        public Thread newThread(final Runnable runnable)
        {
            // All pool threads share this name.
            final Thread thread = new Thread( runnable, "AppLovinSdk:Max-Unity-Plugin:shared" );
            // Daemon threads do not keep the process alive.
            thread.setDaemon( true );
            thread.setPriority( Thread.MAX_PRIORITY );
            thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(final Thread thread, final Throwable throwable)
                {
                    // An exception thrown by a forwarded event is logged under TAG and ends that
                    // worker thread; the pool replaces the thread for later tasks.
                    Log.e( TAG, "Caught unhandled exception", throwable );
                }
            } );

            return thread;
        }
    }
}
