/*
 * Contact record ordered by sortName alone, so sorting a list of these gives case-sensitive
 * lexicographic order by code unit.
 */
package com.ralvono.database.model;

public final class SortableContact implements Comparable {
    public int rank;
    public String sortName;
    public String path;
    public String phone;

    @Override
    public final int compareTo(Object another) {
        // Any other type throws ClassCastException, and a null sortName on either side throws
        // NullPointerException.
        SortableContact vUser = (SortableContact) another;
        return this.sortName.compareTo(vUser.sortName);
    }
}
