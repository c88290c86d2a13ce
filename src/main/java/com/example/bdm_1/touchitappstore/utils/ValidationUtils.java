/*
 * Two form checks: an e-mail against Android's EMAIL_ADDRESS pattern, and exact, case-sensitive
 * equality of two passwords, so "abc" and "abd" fail.
 */
package com.example.bdm_1.touchitappstore.utils;

import android.util.Patterns;

public class ValidationUtils {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordMatching(String password, String confirmPassword) {
        return password.equals(confirmPassword);
    }
}
