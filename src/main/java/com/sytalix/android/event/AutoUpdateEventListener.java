/*
 * Callback interface for three update outcomes: an update is available, its APK has downloaded, or
 * the download failed.
 */
package com.sytalix.android.event;

import java.util.EventListener;

public interface AutoUpdateEventListener extends EventListener {

    /**
     * アップデートがあるときの処理
     */
    public void onUpdateAvailable();

    /**
     * APKのダウンロードが完了したときの処理
     */
    public void onUpdateApkDownloadComplete();

    // ダウンロードエラー
    public void onUpdateApkDownloadError();
}
