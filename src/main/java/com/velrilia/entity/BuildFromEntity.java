/*
 * Carries the list of courses a user can build from: two flag strings, hasMade and canCreate, and
 * a list of BuildFromListEntity items. Each field is set by a plain setter, and toString prints
 * all three.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**可以制作课程列表Entity
 */
public class BuildFromEntity {
    private String hasMade;
    private String canCreate;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through
     * getLists.
     */
    private ArrayList<BuildFromListEntity> lists;

    public String getHasMade() {
        return hasMade;
    }

    public void setHasMade(String hasMade) {
        this.hasMade = hasMade;
    }

    public String getCanCreate() {
        return canCreate;
    }

    public void setCanCreate(String canCreate) {
        this.canCreate = canCreate;
    }

    public ArrayList<BuildFromListEntity> getLists() {
        return lists;
    }

    public void setLists(ArrayList<BuildFromListEntity> lists) {
        this.lists = lists;
    }

    @Override
    public String toString() {
        return "BuildFromEntity [hasMade=" + hasMade + ", canCreate=" + canCreate + ", lists=" + lists + "]";
    }

}
