/*
 * App-wide constants: a first-launch key, 0/1 codes for task outcome and for whether a customer
 * has data, a threshold of 80, and a 24-hour HH:mm pattern.
 */
package com.brivovio.dalevida.util;

public class GlobalConstants {

    public static final String USER_FIRST_LAUNCH = "USER_FIRST_LAUNCH";

    public static final int TASK_RESULT_OK = 0;
    public static final int TASK_RESULT_ERROR = 1;

    public static final int CUSTOMER_HAS_DATA = 1;
    public static final int CUSTOMER_NO_DATA = 0;

    public static final double AVAILABILITY_THRESHOLD = 80;

    public static final String HOUR_MINUTE_FORMAT = "HH:mm";
}
