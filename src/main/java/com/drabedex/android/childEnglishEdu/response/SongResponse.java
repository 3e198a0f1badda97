package com.drabedex.android.childEnglishEdu.response;

import com.drabedex.android.childEnglishEdu.domain.AgeEntity;
import com.drabedex.android.childEnglishEdu.domain.ClientVersion;

import java.util.List;

/**
 * The whole catalog JSON: the version under "app" and the categories under "contents".
 */
public class SongResponse {
    private ClientVersion app;
    private List<AgeEntity> contents;

    public ClientVersion getApp() {
        return app;
    }

    public List<AgeEntity> getContents() {
        return contents;
    }
}
