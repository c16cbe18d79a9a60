/*
 * Starts HeroActivity and finishes immediately, so this activity does not stay in the back stack.
 */
package com.taldevo.app.netcleaner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(getApplicationContext(), HeroActivity.class);
        startActivity(mainIntent);
        finish();
    }
}
