/*
 * Decides at start between the account screens and the store: a saved signed-in flag sends the
 * user on to MainActivity and ends this activity, otherwise the layout is set and sign-in goes
 * into the container.
 */
package com.example.bdm_1.touchitappstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.fragments.SignInFragment;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;

/**
 * Launcher: hosts the account screens in signUpMainContainerFL, starting with sign-in, or goes
 * straight to the store when a user is already signed in.
 */
public class SignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so a signed-in start never inflates the account
        // layout, and finish() keeps Back in the store from returning here.
        if (PreferenceHelper.getBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_sign_up);
        // After a recreation the FragmentManager restores whichever screen was showing, and adding
        // sign-in again would throw the user back to it.
        if (savedInstanceState == null) {
            Utils.navigateToFragment(this, new SignInFragment(), R.id.signUpMainContainerFL);
        }
    }
}
