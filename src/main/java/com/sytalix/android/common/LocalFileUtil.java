/*
 * Keeps a device UUID both in SharedData and in a per-shop text file on external storage.
 * fileOutput makes and stores a fresh UUID, and fileInput reads the file's first line back into
 * SharedData. I/O errors are printed and swallowed, so neither method tells its caller that it
 * failed.
 */
package com.sytalix.android.common;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * 端末識別用UUIDを外部ストレージのファイルに保存し、アプリの再インストール後も読み戻せるようにする
 */
public class LocalFileUtil {

	private String shopId = null;

	public LocalFileUtil(String shopId) {
		this.shopId = shopId;
	}

	private File getLocalFile() {
		// The path is <external storage>/sytalix/<shopId>/uuid.txt, so each shop id has its own
		// file.
		return new File(Environment.getExternalStorageDirectory(), "sytalix/" + shopId + "/uuid.txt");
	}

	public boolean isExistLocalFile() {
		return getLocalFile().exists();
	}

	/**
	 * 新しいUUIDを作成してSharedDataとファイルに保存する
	 */
	public void fileOutput(Context context) {
		String uuid = UUID.randomUUID().toString();
		// SharedData gets the new UUID before the file is written, so it keeps that UUID even if
		// the write throws.
		SharedData.setUUID(context, uuid);
		File file = getLocalFile();
		// FileOutputStream does not create missing folders, so the parent directories are made
		// first.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(uuid.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ファイルのUUIDをSharedDataに読み戻す
	 */
	public void fileInput(Context context) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(getLocalFile()), "UTF-8"));
			try {
				String uuid = in.readLine();
				// An empty file makes readLine return null, which leaves SharedData as it was.
				if (uuid != null) {
					SharedData.setUUID(context, uuid.trim());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
