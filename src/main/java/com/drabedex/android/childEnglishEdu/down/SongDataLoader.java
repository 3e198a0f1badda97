/*
 * Background thread that makes one catalogue request for ServiceSongData. It sets the service's
 * isLoading flag under the service's lock, and returns at once if another loader has already set
 * it. The request URL comes from a string resource. A null response, null contents or any
 * exception posts message 1; otherwise handleResponse saves the data and posts 2 or 3.
 */
package com.drabedex.android.childEnglishEdu.down;

import com.drabedex.android.childEnglishEdu.R;
import com.drabedex.android.childEnglishEdu.parser.SongParser;
import com.drabedex.android.childEnglishEdu.client.SongClient;
import com.drabedex.android.childEnglishEdu.internal.util.Logger;
import com.drabedex.android.childEnglishEdu.response.SongResponse;

/**
 * 音乐标签数据解析线程
 */
class SongDataLoader extends Thread {

    final ServiceSongData service;

    SongDataLoader(ServiceSongData service) {
        this.service = service;
    }

    public void run() {
        // The check and the set happen in one synchronized block, so two loaders started together
        // cannot both get past it.
        synchronized (service) {
            if (service.isLoading) {
                return;
            }
            service.isLoading = true;
        }
        try {
            Logger.log("====ServiceSongData==数据处理==开始=");
            SongParser songParser = new SongParser();
            String url = service.getString(R.string.server_version);
            // 获取所有标签内容
            SongClient client = new SongClient(url, "APP_KEY_PLACEHOLDER", "APP_KEY_PLACEHOLDER", service, true);
            SongResponse response = client.request(songParser);
            // A response without contents counts as a failure, the same as a null response.
            if (response != null && response.getContents() != null) {
                service.handleResponse(response);
            } else {
                // 解析失败
                service.handler.sendEmptyMessage(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // 解析失败
            service.handler.sendEmptyMessage(1);
        }
    }

}
