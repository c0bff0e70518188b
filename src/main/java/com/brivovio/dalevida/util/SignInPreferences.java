/*
 * Key names for sign-in state: the user's email, server and Google tokens, a general token, and
 * sign-in progress flags.
 */
package com.brivovio.dalevida.util;

public class SignInPreferences {
    public final static String EMAIL = "USER_SIGN_IN_EMAIL";
    public final static String AUTH_SERVER_TOKEN = "AUTH_SERVER_TOKEN";
    public final static String GOOGLE_TOKEN_ID = "GOOGLE_TOKEN_ID";
    public final static String TOKEN = "TOKEN";
    public final static String SIGN_IN = "SIGN_IN";
    public final static String SIGN_IN_COMPLETE = "SIGN_IN_COMPLETE";
}
