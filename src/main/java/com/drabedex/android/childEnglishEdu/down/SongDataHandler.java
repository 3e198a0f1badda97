/*
 * Handles the result codes from ServiceSongData's loader on the thread where the service created
 * the handler. Every message first calls AppUtils.onDataLoadFinished. The code then sets the
 * stored "main_data" state, and the service is stopped.
 */
package com.drabedex.android.childEnglishEdu.down;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.internal.util.Logger;

/**
 * ServiceSongData的处理handler
 */
class SongDataHandler extends Handler {
    final ServiceSongData service;

    SongDataHandler(ServiceSongData service) {
        this.service = service;
    }

    public void handleMessage(Message msg) {
        AppUtils.onDataLoadFinished(service);
        switch (msg.what) {

            // On failure, a stored state of 2 or 3 becomes 2 and anything else becomes 1. Example:
            // a stored 3 becomes 2, and a stored 0 becomes 1.
            case 1:
                // 更新失败，stopService
                int versionType = AppUtils.getInt(service, "main_data");
                if (versionType == 2 || versionType == 3) {
                    // 不用更新
                    service.updateVersion(2);
                } else {
                    service.updateVersion(1);
                }
                Logger.log("====ServiceSongData==数据处理==失败=");
                break;
            case 2:// 无更新
                Logger.log("====api没有更新====");
                service.updateVersion(2);
                break;
            case 3:// 完成
                Logger.log("====ServiceSongData==数据处理==完成=");

                service.updateVersion(3);
                break;

        }
        // 停止服务
        service.stopService(new Intent(service, ServiceSongData.class));
        super.handleMessage(msg);
    }
}
