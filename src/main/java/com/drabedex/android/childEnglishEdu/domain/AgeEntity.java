/*
 * A catalog category as Gson fills it from the "contents" array; catid, catname, ads and states
 * match the categories table columns, and cat_contents holds the category's songs.
 */
package com.drabedex.android.childEnglishEdu.domain;

import java.util.List;

/**
 * One catalog category (an age group) with its songs.
 */
public class AgeEntity {
    private int catid;
    private String catname;
    private String ads;
    private int states;
    /**
     * Not stored by saveCategories; songs go to their own table.
     */
    private List<SongEntity> cat_contents;

    public int getCatid() {
        return catid;
    }

    public String getCatname() {
        return catname;
    }

    public String getAds() {
        return ads;
    }

    public int getStates() {
        return states;
    }

    public void setStates(int states) {
        this.states = states;
    }

    public List<SongEntity> getCat_contents() {
        return cat_contents;
    }
}
