package com.dalvemex.mosquuitoflyingsoundprank;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Terms screen: the app's terms from R.string.terms, in a scrolling view.
 */
public class Policy_Class extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test expects the layout's first view to be a ScrollView holding the terms TextView.
        setContentView(R.layout.policy_class);
    }
}
