/*
 * Holds one node of an expandable user tree: the wrapped User plus the links and display flags a
 * list adapter needs. Callers fill in the level, parent and children through the setters, and
 * isLeaf is read from the children list.
 */
package com.example.thekiller.multicuba.Adapter.User;

import com.example.thekiller.multicuba.Entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the user tree: the user, its depth, its parent and children, and whether it is
 * expanded or marked by a search.
 */
public class UserItem {
    private User user;
    /**
     * Depth in the tree, 0 until set.
     */
    private int level;
    private UserItem parent;
    /**
     * Starts empty, so isLeaf is true until children are added or a list is set; passing null to
     * setChildren would make isLeaf throw.
     */
    private List<UserItem> children = new ArrayList<>();
    private boolean expand;
    private boolean selected;

    public UserItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public UserItem getParent() {
        return parent;
    }

    public void setParent(UserItem parent) {
        this.parent = parent;
    }

    public List<UserItem> getChildren() {
        return children;
    }

    public void setChildren(List<UserItem> children) {
        this.children = children;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}
