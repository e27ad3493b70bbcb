/*
 * Registers the game's three ad positions with AdManager and routes show requests and reward
 * results through it. postShowVideo parks the caller's reward callback in a static field under the
 * class lock, then asks AdManager to show the video position. The next success or failure report
 * takes that callback out and clears it. Readiness checks only that a position name is registered.
 * Hiding the banner clears its showing flag, so it can show again.
 */
package gamelib;

import android.app.Application;

import celb.utils.MLog;
import celb.work.AdManager;
import celb.work.AdPositon;

import gamelib.api.IRewardCall;

/**
 * The game's side of the ad app: it registers the positions the game uses and hands the reward
 * result back to the pending call.
 */
public class GameApi {

    private static final String BANNER = "banneringame";
    private static final String INTER = "intervalmainmenu";
    private static final String VIDEO = "videofreecoin";

    private static IRewardCall sRewardCall;

    /**
     * Repeated calls keep the positions already there, since add inserts only missing names.
     */
    public static void initAdApp(Application application) {
        AdManager.instance().add(BANNER);
        AdManager.instance().add(INTER);
        AdManager.instance().add(VIDEO);
    }

    public static boolean isInterstialReady() {
        return AdManager.instance().get(INTER) != null;
    }

    public static boolean isVideoReady() {
        return AdManager.instance().get(VIDEO) != null;
    }

    public static void postShowInter(String place, String msg) {
        MLog.info("postShowInter", place);
        AdManager.instance().showPosAds(INTER, msg);
    }

    public static void postShowVideo(IRewardCall call, String placement) {
        synchronized (GameApi.class) {
            sRewardCall = call;
        }
        // With no registered position or no ad callback, nothing shows and the call stays pending
        // until some result arrives.
        AdManager.instance().showPosAds(VIDEO, placement);
    }

    public static void onRewardAdsSuccess(String ext) {
        reward(true, ext);
    }

    public static void onRewardAdsFailed(String ext) {
        reward(false, ext);
    }

    /**
     * The pending call gets the result once.
     */
    private static void reward(boolean bReward, String ext) {
        IRewardCall call;
        // Taking and clearing the call under one lock means two racing reports cannot both see it,
        // so a second report finds null and is dropped.
        synchronized (GameApi.class) {
            call = sRewardCall;
            sRewardCall = null;
        }
        if (call != null) {
            call.onReward(bReward, ext);
        }
    }

    public static void hiddenBanner() {
        AdPositon adPositon = AdManager.instance().get(BANNER);
        if (adPositon != null) {
            adPositon.setShowing(false);
        }
    }
}
