/*
 * Base of list rows, whose getType tells headers from events.
 */
package com.brivovio.dalevida.domain;

public abstract class ListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_EVENT = 1;

    public abstract int getType();
}
