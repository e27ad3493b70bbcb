/*
 * Activity subclass that adds nothing to Activity.
 */
package com.evmevex.buin.activity;

import android.app.Activity;

public class MyMainActivity extends Activity {
}
