package com.drabedex.android.childEnglishEdu.client;

import android.content.Context;

import com.drabedex.android.childEnglishEdu.parser.SongParser;
import com.drabedex.android.childEnglishEdu.response.SongResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the catalog with an HTTP GET. The key, secret, context and flag are taken as the caller
 * passes them; the GET itself needs only the url.
 */
public class SongClient {
    private final String url;

    public SongClient(String url, String key, String secret, Context context, boolean flag) {
        this.url = url;
    }

    /**
     * Throws when the server can't be reached or answers with an error status.
     */
    public SongResponse request(SongParser parser) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return parser.parse(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
