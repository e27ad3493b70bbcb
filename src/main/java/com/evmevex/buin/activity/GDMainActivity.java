/*
 * Connects the game's ad-position requests to middleClass: the "intervalmainmenu" position shows
 * an interstitial, and the "videofreecoin" position shows a rewarded video, whose result is
 * reported to GameApi. The activity lifecycle, activity results and the back key are passed to
 * middleClass with the shared onCallBack. middleClass is initialized two seconds after onCreate,
 * so on first launch its onResume runs before its init. A support button is added unless the
 * package name contains ".mi".
 */
package com.evmevex.buin.activity;

import a.b.c.MiddleADCallBack;
import a.b.c.MiddleOnCallBack;
import a.b.c.middleClass;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import celb.work.AdManager;
import celb.work.IAdcallback;

import com.sdk.lv.R;

import gamelib.GameApi;

public class GDMainActivity extends MyMainActivity {

    MiddleOnCallBack  onCallBack = new MiddleOnCallBack() {

        @Override
        public void FiveOnSet(String m_value, boolean m_bRet) {
        }

        @Override
        public void ExitGame(boolean Result) {
            // 用户游戏退出时弹框确认按钮关联方法，此处不处理
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameApi.initAdApp(getApplication());
        // The Handler is created on the main thread in onCreate, so the init runs on that thread
        // about 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                middleClass.getInstance().init(GDMainActivity.this, GDMainActivity.this, true, false);
            }
        }, 2000);

        AdManager.instance().setAdCallback(new IAdcallback() {
            @Override
            public void act(String pos, String msg) {
                Log.d("unityShowAd","show广告位："+pos);
                // pos must not be null, because equals is called on it; any other position is only
                // logged.
                if(pos.equals("intervalmainmenu")){
                    middleClass.getInstance().InsertAD(false);
                }else if(pos.equals("videofreecoin")){
                    // Repeated taps on the video position within the debounce window are dropped
                    // and never reach middleClass.
                    if(!isFastClick()){
                        middleClass.getInstance().Video(true, new MiddleADCallBack() {
                            @Override
                            public void ADreward(boolean Result) {
                                if(Result){
                                    GameApi.onRewardAdsSuccess("");
                                }else {
                                    GameApi.onRewardAdsFailed("");
                                    Toast.makeText(GDMainActivity.this, "暂时无广告", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                }
            }
        });

        if (!getPackageName().contains(".mi")) {
            addBtn();
        }
    }

    private static long mLastClickTime;
    //---短时间内多次点击判断，默认为3秒内
    protected static boolean isFastClick() {
        int interval = 3000;
        long time = System.currentTimeMillis();
        if (time - mLastClickTime < interval) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        middleClass.getInstance().onResume(this, onCallBack);
    }


    @Override
    public void onPause() {
        super.onPause();
        middleClass.getInstance().onPause(this, onCallBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        middleClass.getInstance().onDestroy(onCallBack);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity does not finish by default;
        // middleClass.otherExit handles exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            middleClass.getInstance().otherExit(onCallBack); // 用户游戏退出
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        middleClass.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lays an 80x80-pixel button over the content in the bottom-left corner with 20-pixel margins;
     * the sizes are plain pixel values, not dp.
     */
    public void addBtn() {
        Button supportButton = new Button(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        supportButton.setBackgroundResource(R.drawable.search_badge);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.leftMargin = 20;
        params.bottomMargin = 20;
        params.height = 80;
        params.width = 80;
        addContentView(supportButton, params);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportDialog();
            }
        });
    }



    void showSupportDialog() {
        String txt = "尊敬的玩家，您好，如果您有任何疑问或者投诉，请致电联系我们，我们将竭诚为您解答和服务。\n"
                + " 客服邮箱：support@mail.example\n"
                + " 办公时间：08:00-19:00 (全年)";
        // The dialog has no buttons and relies on the builder's default cancelable behaviour to
        // close.
        new AlertDialog.Builder(this) // alert对话框
                .setTitle("客服联系")
                .setMessage(txt) // 设置内容
                .create()
                .show();
    }
}
