/*
 * Memory cache for Volley's image loader. It keeps bitmaps by URL in an LRU cache that drops the
 * least recently used ones once its kilobyte budget is full.
 */
package com.sytalix.android.common;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley ImageLoader用のメモリキャッシュ
 */
public class BitmapCache implements ImageCache {

	private LruCache<String, Bitmap> cache;

	public BitmapCache() {
		// 最大メモリの1/8をキャッシュに使う（KB単位）
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entry size is in KB to match the budget's units. For example, 400 row bytes ×
				// 100 rows = 40000 bytes, which integer division turns into 39 KB.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
