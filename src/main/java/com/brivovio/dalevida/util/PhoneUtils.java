/*
 * Turns phone-number-like digit runs in a TextView into tel: links.
 */
package com.brivovio.dalevida.util;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

public class PhoneUtils {

    public static void linkifyPhones(TextView content) {
        // Four patterns run in turn, matching for example (011)555-1234, 0800-333-1234, 4555-1234
        // and 11-4555-1234.
        Linkify.addLinks(content, (Pattern.compile("[(]?\\d{3}[)]?\\d{3}[-]?\\d{4}")), "tel:");
        Linkify.addLinks(content, (Pattern.compile("\\d{4}[-]?\\d{3}[-]?\\d{4}")), "tel:");
        Linkify.addLinks(content, (Pattern.compile("\\d{4}[-]?\\d{4}")), "tel:");
        Linkify.addLinks(content, (Pattern.compile("\\d{2}[-]?\\d{4}[-]?\\d{4}")), "tel:");
    }
}
