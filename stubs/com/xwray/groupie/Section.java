/*
 * Stand-in for Groupie (com.github.lisawray.groupie, not served): a header group followed by child
 * groups, shown as one run of rows. Changes are passed up to whoever observes the section.
 */
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Section implements Group, GroupDataObserver {

    private final Group header;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();

    public Section() {
        this(null);
    }

    public Section(Group header) {
        this.header = header;
        if (header != null) {
            header.registerGroupDataObserver(this);
        }
    }

    public void add(Group group) {
        group.registerGroupDataObserver(this);
        children.add(group);
        notifyChanged();
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group group : groups) {
            group.registerGroupDataObserver(this);
            children.add(group);
        }
        notifyChanged();
    }

    /** Replaces the children with these groups. */
    public void update(Collection<? extends Group> groups) {
        for (Group group : children) {
            group.unregisterGroupDataObserver(this);
        }
        children.clear();
        addAll(groups);
    }

    @Override
    public int getItemCount() {
        int count = header != null ? header.getItemCount() : 0;
        for (Group group : children) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        int index = position;
        if (header != null) {
            if (index < header.getItemCount()) {
                return header.getItem(index);
            }
            index -= header.getItemCount();
        }
        for (Group group : children) {
            if (index < group.getItemCount()) {
                return group.getItem(index);
            }
            index -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("Position " + position + " of " + getItemCount());
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onChanged(Group group) {
        notifyChanged();
    }

    private void notifyChanged() {
        for (GroupDataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged(this);
        }
    }
}
