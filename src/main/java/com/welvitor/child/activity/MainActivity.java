/*
 * Hosts the tutorial setup flow. On a fresh start it places TutorialSetupFragment in the content
 * view. It passes activity results on to every attached fragment, and gives fragments a
 * main-thread Handler plus calls to finish the tutorial or open registration.
 */
package com.welvitor.child.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.welvitor.child.tutorial.TutorialSetupFragment;

public class MainActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a restore the fragment manager has already recreated the
        // fragment, and replacing it again would discard that instance's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TutorialSetupFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Requests started from this activity on a fragment's behalf (such as the device admin
     * screen) come back here; the fragments get them too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment gets every result, not only the one that asked, so each fragment has to
        // check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void finishTutorial() {
        finish();
    }

    public void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
