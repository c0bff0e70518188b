/*
 * Represents a month header row whose key has the form produced by Event.getStart, and turns it
 * back into a month name, " de " and the year.
 */
package com.brivovio.dalevida.domain;

import android.support.annotation.NonNull;

import com.brivovio.dalevida.util.DateUtils;

public class HeaderListItem extends ListItem {
    @NonNull
    private Integer month;

    public HeaderListItem (@NonNull Integer month) {
        super();
        this.month = month;
    }

    @NonNull
    public Integer getMonth () {
        return month;
    }

    public String getFormattedMonth() {
        String fullMonth = this.month.toString();
        String year = fullMonth.substring(0, 4);
        String month = fullMonth.substring(4);

        // Subtracting one restores the zero-based month index, as in Event.getStartMonth; the
        // split assumes a four-digit year.
        Integer format_month = Integer.parseInt(month) - 1;
        Integer format_year = Integer.parseInt(year);
        return DateUtils.getMonthName(format_month) + " de " + format_year;
    }

    @Override
    public int getType () {
        return TYPE_HEADER;
    }
}
