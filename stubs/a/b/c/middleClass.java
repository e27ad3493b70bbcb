// Plain stand-in for the channel ad SDK's entry point: it shows no ads, it only logs the calls the
// app makes, answers a rewarded request once init has run, and confirms the exit.
package a.b.c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class middleClass {

    private static final String TAG = "middleClass";
    private static final middleClass sInstance = new middleClass();

    private volatile Activity mActivity;

    public static middleClass getInstance() {
        return sInstance;
    }

    public void init(Activity activity, Context context, boolean b1, boolean b2) {
        mActivity = activity;
        Log.i(TAG, "init");
    }

    public void Video(boolean b, MiddleADCallBack callBack) {
        boolean ready = mActivity != null;
        Log.i(TAG, "Video, ad ready: " + ready);
        callBack.ADreward(ready);
    }

    public void InsertAD(boolean b) {
        Log.i(TAG, "InsertAD: an interstitial shows");
    }

    public void otherExit(MiddleOnCallBack callBack) {
        Log.i(TAG, "otherExit");
        callBack.ExitGame(true);
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    public void onResume(Activity activity, MiddleOnCallBack callBack) {
        Log.i(TAG, "onResume");
    }

    public void onPause(Activity activity, MiddleOnCallBack callBack) {
        Log.i(TAG, "onPause");
    }

    public void onDestroy(MiddleOnCallBack callBack) {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
