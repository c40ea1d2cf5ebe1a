/*
 * Shows the user manual layout and nothing else; touching the view with id back finishes the
 * activity, returning the user to the previous screen.
 */
package com.fennonex.bleheadlight.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fennonex.bleheadlight.R;

/**
 * 使用说明界面
 */
public class UserManualActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
