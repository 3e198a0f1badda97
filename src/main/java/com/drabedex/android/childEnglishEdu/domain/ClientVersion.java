/*
 * The catalog version string, read by Gson from "app" and by DataStore from its version table.
 */
package com.drabedex.android.childEnglishEdu.domain;

/**
 * The catalog's "app" object.
 */
public class ClientVersion {
    private String pc_version;

    public ClientVersion(String pc_version) {
        this.pc_version = pc_version;
    }

    public String getPc_version() {
        return pc_version;
    }
}
