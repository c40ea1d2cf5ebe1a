package com.fennonex.bleheadlight.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 *从通知进入时启动应用界面
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when this is the task's root, as when opened fresh from a notification, is a back
        // stack built. Otherwise it just finishes and the existing screens show.
        if (isTaskRoot()) {
            // Start the app before finishing
            Intent rootintent = new Intent(NotificationActivity.this, MainActivity.class);
            rootintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent mainintent = new Intent(this, MainActivity.class);
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                mainintent.putExtras(extras);  // If coming from a notification, carry the extras into the main activity.
            }


            // MainActivity goes below and MainActivity on top, carrying the notification
            // extras.
            Intent[] intents = new Intent[] { rootintent, mainintent };
            startActivities(intents);
        }
        finish();


    }
}
