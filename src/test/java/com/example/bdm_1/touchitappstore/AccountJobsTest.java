package com.example.bdm_1.touchitappstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.example.bdm_1.touchitappstore.fragments.SignInFragment;

import org.junit.Test;

public class AccountJobsTest extends StoreTestCase {

    private static Fragment shown(SignUpActivity launcher) {
        return launcher.getSupportFragmentManager().findFragmentById(R.id.signUpMainContainerFL);
    }

    @Test
    public void startShowsSignInScreen() {
        SignUpActivity launcher = launch().get();
        assertTrue(shown(launcher) instanceof SignInFragment);
        assertTrue(launcher.findViewById(R.id.loginButtonCARD).isShown());
    }
}
