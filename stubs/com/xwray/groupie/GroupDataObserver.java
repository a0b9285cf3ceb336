/*
 * Stand-in for Groupie (com.github.lisawray.groupie, not served): told when a group's rows change,
 * so the enclosing section or the adapter can refresh.
 */
package com.xwray.groupie;

public interface GroupDataObserver {
    void onChanged(Group group);
}
