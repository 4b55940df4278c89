/*
 * A raw Comparator over Object, so the compiler checks no element type, and equal created values
 * compare as 0.
 */
package com.ralvono.database.dao;

import java.util.Comparator;

/**
 * Orders Broadcast objects by created, oldest first.
 */
public final class RecentComparator implements Comparator
{
    final com.ralvono.database.dao.MessageDatabase messageDatabase;

    public RecentComparator(com.ralvono.database.dao.MessageDatabase messageDatabase)
    {
        this.messageDatabase = messageDatabase;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        // Both arguments must be Broadcast, or the cast throws ClassCastException.
        com.ralvono.database.model.Broadcast broadcast = (com.ralvono.database.model.Broadcast)obj;
        com.ralvono.database.model.Broadcast broadcast1 = (com.ralvono.database.model.Broadcast)obj1;
        // Long.compare keeps the sign right where subtracting and casting to int could overflow,
        // such as created 0 against 3000000000.
        return Long.compare(broadcast.created, broadcast1.created);
    }
}
