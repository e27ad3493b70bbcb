package celb.work;

import celb.utils.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the ad positions the ad app registered, by name, and the app's callback that shows them.
 */
public class AdManager {

    private static final AdManager sInstance = new AdManager();

    private final Map<String, AdPositon> mPositions = new HashMap<>();
    private volatile IAdcallback mAdCallback;

    public static AdManager instance() {
        return sInstance;
    }

    public void setAdCallback(IAdcallback callback) {
        mAdCallback = callback;
    }

    public synchronized void add(String pos) {
        mPositions.putIfAbsent(pos, new AdPositon());
    }

    public synchronized AdPositon get(String pos) {
        return mPositions.get(pos);
    }

    /**
     * Hands a registered position to the app's callback and marks it shown.
     */
    public void showPosAds(String pos, String msg) {
        AdPositon adPositon = get(pos);
        IAdcallback callback = mAdCallback;
        if (adPositon == null || callback == null) {
            MLog.info("showPosAds", "no position or callback for " + pos);
            return;
        }
        adPositon.setShowing(true);
        callback.act(pos, msg);
    }
}
