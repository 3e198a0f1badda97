/*
 * Refreshes the locally stored song catalogue. Each start runs a SongDataLoader thread that
 * fetches and parses the server data, then calls handleResponse. If the first stored version has
 * the same pc_version as the server, only downloads are rechecked and the version is saved.
 * Otherwise saveSongData replaces all categories and songs. Results go to SongDataHandler as
 * message codes: 1 for failure, 2 for unchanged and 3 for saved. The handler records a version
 * state and stops the service. The isLoading flag, read and set under the service's lock, stops a
 * second start from running a parallel load.
 */
package com.drabedex.android.childEnglishEdu.down;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.drabedex.android.childEnglishEdu.db.DataStore;
import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.common.SettingsStore;
import com.drabedex.android.childEnglishEdu.domain.AgeEntity;
import com.drabedex.android.childEnglishEdu.domain.ClientVersion;
import com.drabedex.android.childEnglishEdu.domain.SongEntity;
import com.drabedex.android.childEnglishEdu.internal.util.Logger;
import com.drabedex.android.childEnglishEdu.response.SongResponse;

import java.util.ArrayList;
import java.util.List;

public class ServiceSongData extends Service {

    // 标识线程是否正在执行
    boolean isLoading;

    /**
     * The Handler is created when the service is constructed on the main thread, so messages sent
     * from the loader thread are handled there.
     */
    Handler handler = new SongDataHandler(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLoading();
        return super.onStartCommand(intent, flags, startId);
    }

    // 开始解析
    public void startLoading() {
        SongDataLoader loader = new SongDataLoader(this);
        loader.start();
    }

    /**
     * Stores the result state that SongDataHandler derives from the message code; case 1 reads it
     * back.
     */
    void updateVersion(int type) {
        // 更新
        Logger.log("==========api更新====" + type);
        AppUtils.saveInt(this, type, "main_data");

    }

    /**
     * Runs on the loader thread. The old categories and songs are cleared first, so the stored
     * catalogue only ever holds the latest response.
     */
    void saveSongData(ClientVersion clientVersion, List<AgeEntity> ageList) {

        long startTime = System.currentTimeMillis();

        int ageSize = ageList.size();
        List<AgeEntity> mainList = new ArrayList<AgeEntity>();
        List<SongEntity> songList = new ArrayList<SongEntity>();

        // 清空数据
        DataStore.clearCategories(this);
        DataStore.clearSongs(this);

        for (int m = 0; m < ageSize; m++) {

            // 年龄
            AgeEntity age = ageList.get(m);

            // 几岁
            String catName = "";
            // 歌曲列表
            List<SongEntity> songEntitys = age.getCat_contents();
            // 分类id
            int catid = age.getCatid();
            int songsize = songEntitys.size();
            // For this category id, the category's ads string is stored as the "banner" setting,
            // whether or not the category has songs.
            if (catid == 351) {
                Logger.log("===WelcomeActivity===banner===" + age.getAds());
                SettingsStore setting = SettingsStore.getInstance(this);
                setting.putString("banner", age.getAds());
            }
            // Only categories that have songs are saved, and only they give their name to their
            // songs. Example: catid 795 with 4 songs gets state 2, and so does each of its songs.
            if (songsize > 0) {
                if (catid == 794||catid == 795) {
                    age.setStates(2);
                } else if (catid == 796) {
                    age.setStates(3);
                } else{
                    age.setStates(0);
                }
                mainList.add(age);
                // 分类名称
                catName = age.getCatname();
            }


            for (SongEntity songEntity : songEntitys) {
                // Null song entries are skipped; every other song gets the same state rule as its
                // category.
                if (songEntity != null) {
                    if (catid == 794||catid == 795) {
                        songEntity.setStates(2);
                    } else if (catid == 796) {
                        songEntity.setStates(3);
                    } else {
                        songEntity.setStates(0);
                    }

                    songEntity.setCatName(catName);
                    songList.add(songEntity);
                }
            }
        }

        // 保存到数据库中
        System.out.println("===========****21*");

        DataStore.saveCategories(this, mainList);
        DataStore.saveSongs(this, songList);
        System.out.println("===========****22*");

        // Runs after the new songs are saved, so the download check works on the new data.
        DataStore.checkDownloads(this);

        // 保存是否需要更新信息
        DataStore.saveVersion(this, clientVersion);

        // Code 3 makes the handler record state 3 and stop the service.
        handler.sendEmptyMessage(3);

        long endTime = System.currentTimeMillis();
        System.out.println("===========****2*项目复制，用时" + (endTime - startTime) + "ms*****");
    }

    /**
     * Compares against the first stored version only; an empty store always leads to a full save.
     */
    void handleResponse(SongResponse response) {

        ClientVersion clientVersion = response.getApp();
        List<AgeEntity> ageList = response.getContents();

        List<ClientVersion> clientVersions = DataStore.getVersions(this);
        if (clientVersions.size() > 0) {

            System.out.println(clientVersions.get(0).getPc_version() + "======版本======" + clientVersion.getPc_version());

            // 判断版本
            if (clientVersions.get(0).getPc_version().equals(clientVersion.getPc_version())) {

                // 判断是否需要重新下载
                DataStore.checkDownloads(this);
                // 保存是否需要更新信息
                DataStore.saveVersion(this, clientVersion);
                handler.sendEmptyMessage(2);

            } else {
                // 更新版本
                saveSongData(clientVersion, ageList);
            }

        } else {

            // 更新数据
            saveSongData(clientVersion, ageList);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
