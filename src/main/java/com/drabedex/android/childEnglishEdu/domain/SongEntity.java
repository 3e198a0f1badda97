/*
 * A song as Gson reads it from a category's cat_contents; DataStore.saveSongs stores name, url,
 * catName and states. Unlike name and url, catName and states can be changed after parsing.
 */
package com.drabedex.android.childEnglishEdu.domain;

/**
 * One song of a catalog category.
 */
public class SongEntity {
    private String name;
    private String url;
    private String catName;
    private int states;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public int getStates() {
        return states;
    }

    public void setStates(int states) {
        this.states = states;
    }
}
