/*
 * Checks that the whole string matches Android's Patterns.EMAIL_ADDRESS.
 */
package com.brivovio.dalevida.util;

import android.util.Patterns;

public class EmailUtils {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
