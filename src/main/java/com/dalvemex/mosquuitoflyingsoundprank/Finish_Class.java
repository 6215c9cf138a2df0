package com.dalvemex.mosquuitoflyingsoundprank;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown on back from the grid: Exit leaves the app, Back returns to the grid.
 */
public class Finish_Class extends AppCompatActivity implements View.OnClickListener {

    /**
     * Exit and Back lead to different activity calls, but both end in this screen finishing; the
     * test only checks isFinishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_class);

        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.exitBtn) {
            // Closes this activity and every one below it in the task, Home_Class included, so the
            // app leaves.
            finishAffinity();
        } else {
            // Closes only this screen and returns to the activity that started it.
            finish();
        }
    }
}
