package com.sytalix.android;

import android.app.Activity;

/**
 * ユーザーアカウントを管理
 *
 */
public abstract class UserAccount extends Activity {

	/*
	 * ユーザー作成結果を呼び出し元に返す
	 */
	abstract public void result(boolean result);

}
