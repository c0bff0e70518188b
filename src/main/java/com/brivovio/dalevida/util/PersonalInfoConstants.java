/*
 * Keys for personal data: lowercase names for stored preferences and uppercase names for intent
 * extras, plus keys for added calendar events, donation status and a refresh flag.
 */
package com.brivovio.dalevida.util;

public class PersonalInfoConstants {

    public static final String BIRTHDAY_PREFERENCES_KEY = "birthday";
    public static final String BLOOD_TYPE_PREFERENCES_KEY = "blood_type";
    public static final String EMAIL_PREFERENCES_KEY = "contact_email";

    public static final String BIRTHDAY_INTENT_KEY = "BIRTHDAY";
    public static final String BLOOD_TYPE_INTENT_KEY = "BLOOD_TYPE";
    public static final String EMAIL_INTENT_KEY = "EMAIL";
    public static final String DONATION_INTENT_KEY = "DONATION";

    /**
     * Holds only the three string-valued preference keys; the donation and calendar event keys are
     * declared apart and left out.
     */
    public static final String[] STRING_PREFERENCES_ARRAY = new String[] {
            BIRTHDAY_PREFERENCES_KEY,
            BLOOD_TYPE_PREFERENCES_KEY,
            EMAIL_PREFERENCES_KEY
    };

    public static final String CALENDAR_EVENTS_PREFERENCES_KEY = "added_events";
    public static final String CALENDAR_EVENTS_INTENT_KEY = "ADDED_EVENTS";

    public static final String DATA_NEEDS_REFRESHING = "DATA_NEEDS_REFRESHING";

    public static final String DONATION_PREFERENCES_KEY = "donator";

}
