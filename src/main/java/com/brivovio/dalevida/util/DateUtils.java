/*
 * Formats Calendar values with Spanish day and month names and compares two calendars by calendar
 * day.
 */
package com.brivovio.dalevida.util;

import java.util.Calendar;

public class DateUtils {

    /**
     * Indexed 0 (Sunday) to 6 (Saturday), that is Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] DAY_NAMES = {
            "Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"
    };

    /**
     * Indexed 0 (January) to 11 (December), as Calendar.MONTH.
     */
    private static final String[] MONTH_NAMES = {
            "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
            "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };

    public static String getDayName(int day) {
        // An index outside 0..6 throws ArrayIndexOutOfBoundsException.
        return DAY_NAMES[day];
    }

    public static String getMonthName(int month) {
        return MONTH_NAMES[month];
    }

    /**
     * For example "Martes 15 de Diciembre de 2026".
     */
    public static String formatDate(Calendar calendar) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one: a Tuesday is 3, which gives
        // index 2, Martes. The day of the month is not padded.
        return getDayName(calendar.get(Calendar.DAY_OF_WEEK) - 1) + " " + calendar.get(Calendar.DAY_OF_MONTH)
                + " de " + getMonthName(calendar.get(Calendar.MONTH)) + " de " + calendar.get(Calendar.YEAR);
    }

    public static boolean sameDay(Calendar first, Calendar second) {
        // Only the year and the day of the year are read, so the time of day never matters. A
        // 23:59 and the next day's 00:01 give days 349 and 350 and differ.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
