package com.evmevex.buin.activity;

import a.b.c.middleClass;

import celb.work.AdManager;

import gamelib.GameApi;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps static state between tests: this clears the singletons, the pending reward
 * call and the 3 s click window, so that every test starts as a fresh app does.
 */
public class StaticState {

    public static void reset() throws Exception {
        ((Map<?, ?>) field(AdManager.class, "mPositions").get(AdManager.instance())).clear();
        field(AdManager.class, "mAdCallback").set(AdManager.instance(), null);
        field(middleClass.class, "mActivity").set(middleClass.getInstance(), null);
        field(GameApi.class, "sRewardCall").set(null, null);
        field(GDMainActivity.class, "mLastClickTime").set(null, 0L);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
