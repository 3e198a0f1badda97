/*
 * Turns the catalog JSON text into a SongResponse with Gson, building a new Gson for each call.
 */
package com.drabedex.android.childEnglishEdu.parser;

import com.drabedex.android.childEnglishEdu.response.SongResponse;
import com.google.gson.Gson;

public class SongParser {

    public SongResponse parse(String json) {
        return new Gson().fromJson(json, SongResponse.class);
    }
}
