/*
 * Stand-in for Groupie (com.github.lisawray.groupie, not served): a Group is a run of adapter rows,
 * either one Item or a Section of groups.
 */
package com.xwray.groupie;

public interface Group {

    int getItemCount();

    /** The item at a position inside this group, 0-based. */
    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);

    void unregisterGroupDataObserver(GroupDataObserver observer);
}
