/*
 * Checks how GDMainActivity wires GameApi, AdManager and the ad SDK entry point together, reading
 * the SDK's calls back from log lines tagged middleClass. setUp resets static state, then builds
 * and resumes a fresh activity. Tests that need the SDK initialised call passInit to advance the
 * main looper 2 s. Reward results requested through GameApi are collected in order.
 */
package com.evmevex.buin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import celb.work.AdManager;
import celb.work.IAdcallback;

import gamelib.GameApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GDMainActivityTest {

    /**
     * Each reward result in arrival order; tests assert on the whole list, so dropped or doubled
     * results show up.
     */
    private final List<Boolean> rewards = new ArrayList<>();
    private ActivityController<GDMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        controller = Robolectric.buildActivity(GDMainActivity.class).setup();
    }

    private void passInit() {
        // Advancing 2 s runs the SDK init that start-up posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private boolean sdkLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("middleClass")) {
            // Prefix match, so a check on init or onPause also accepts messages that carry details
            // after the call name.
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private void requestVideo() {
        // The lambda records only whether the reward was granted and ignores the extra string.
        GameApi.postShowVideo((bReward, ext) -> rewards.add(bReward), "");
    }

    @Test
    public void startUpSetsUpAdsInitsSdkAfter2sAndAddsSupportButton() {
        // Activity setup registers the ad positions before any idling.
        assertNotNull(AdManager.instance().get("videofreecoin"));
        // The SDK init is posted 2 s after start: it is not logged at 1.9 s and is logged by 2.0
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(sdkLogged("init"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sdkLogged("init"));

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The support button is the last child added to the content view.
        Button button = (Button) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        // The button is expected at 80 by 80 with 20 margins, pinned to the bottom left, with a
        // state-list background.
        assertEquals(80, params.width);
        assertEquals(80, params.height);
        assertEquals(20, params.leftMargin);
        assertEquals(20, params.bottomMargin);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, params.gravity);
        assertTrue(button.getBackground() instanceof StateListDrawable);

        // Clicking opens an alert dialog. The test checks its expected title and that its message
        // names the support contact.
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("客服联系", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("support@mail.example"));
    }

    @Test
    public void adCallbackShowsInterstitialForItsPositionAndOnlyLogsBanner() {
        // Showing the banner position reaches the app's callback but calls neither the
        // interstitial nor the video on the SDK.
        AdManager.instance().showPosAds("banneringame", "");
        assertFalse(sdkLogged("InsertAD") || sdkLogged("Video"));
        // The interstitial position goes through to InsertAD even before init, since InsertAD logs
        // without checking for init.
        GameApi.postShowInter("level_fail", "");
        assertTrue(sdkLogged("InsertAD"));
    }

    @Test
    public void rewardedRequestAfterInitRewardsAndFastRepeatIsDropped() throws Exception {
        passInit();
        requestVideo();
        // The second request lands inside the 3 s click window and is dropped, so only one true is
        // recorded.
        requestVideo();
        assertEquals(List.of(true), rewards);

        // After waiting out the 3 s window the next request goes through, which adds a second
        // true.
        Thread.sleep(3000);
        requestVideo();
        assertEquals(List.of(true, true), rewards);
    }

    @Test
    public void rewardedRequestBeforeInitFailsWithToast() {
        // Before init the SDK reports no ad ready, so the call gets false and a toast shows the
        // expected text.
        requestVideo();
        assertEquals(List.of(false), rewards);
        assertEquals("暂时无广告", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardResultReachesPendingCallOnce() {
        requestVideo();
        // The failure already took the pending call, so this success finds none and the list stays
        // at one false.
        GameApi.onRewardAdsSuccess("");
        assertEquals(List.of(false), rewards);
    }

    @Test
    public void unregisteredPositionReachesNoCallback() {
        List<String> shown = new ArrayList<>();
        AdManager.instance().setAdCallback((pos, msg) -> shown.add(pos));
        // An unregistered position stops inside showPosAds before the callback, so nothing is
        // recorded.
        AdManager.instance().showPosAds("nowhere", "");
        assertTrue(shown.isEmpty());
    }

    @Test
    public void backKeyIsConsumedAndRunsExitFlow() {
        // Init must run first, so the SDK's exit has an activity to finish.
        passInit();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed: onKeyDown returns true, calls the SDK's exit flow, and that exit
        // finishes the activity.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(sdkLogged("otherExit"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void lifecycleIsHandedOnToSdk() {
        // Setup already resumed the activity, which handed onResume to the SDK.
        assertTrue(sdkLogged("onResume"));
        controller.pause();
        assertTrue(sdkLogged("onPause"));
        controller.get().onActivityResult(1, 2, null);
        // Request and result codes pass through unchanged, and the log shows both.
        assertTrue(sdkLogged("onActivityResult 1 2"));
        controller.stop().destroy();
        assertTrue(sdkLogged("onDestroy"));
    }
}
