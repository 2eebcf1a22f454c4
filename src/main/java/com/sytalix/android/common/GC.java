/*
 * Each new instance only issues a System.gc() request, which the runtime is free to ignore.
 */
package com.sytalix.android.common;

/**
 * 生成時にガベージコレクションを要求する
 */
public class GC {

	public GC() {
		System.gc();
	}
}
