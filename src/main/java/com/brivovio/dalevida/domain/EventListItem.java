/*
 * Wraps one Event as a list row whose getType is TYPE_EVENT, telling it apart from HeaderListItem
 * rows.
 */
package com.brivovio.dalevida.domain;

import android.support.annotation.NonNull;

public class EventListItem extends ListItem {
    @NonNull
    private Event event;

    public EventListItem (@NonNull Event event) {
        super();
        this.event = event;
    }

    @NonNull
    public Event getEvent () {
        return event;
    }

    @Override
    public int getType () {
        return TYPE_EVENT;
    }
}
