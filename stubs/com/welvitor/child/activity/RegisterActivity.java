/*
 * Stand-in for registration, which links the device to a parent's account on the company's
 * server: a sign-in service that commands other devices, not part of this project. This screen
 * only says so.
 */
package com.welvitor.child.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RegisterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Registration stand-in: linking this device to a parent's account needs "
                + "the company's server, which is not part of this project.");
        setContentView(text);
    }
}
