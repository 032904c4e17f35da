/*
 * Keeps the image storage location in a static field that is backed by private shared preferences.
 * load reads it at startup, setStorageLocation changes only the in-memory value, and save writes
 * it back.
 */
package com.renvilia.reader.service.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 阅读器设置：图片的存储位置（SD卡路径或"phone"）
 */
public class ReaderPreferences {
	private static final String KEY_STORAGE_LOCATION = "storage_location";
	private static SharedPreferences preferences;
	private static String storageLocation = "";

	/**
	 * 应用启动时读取保存的设置
	 */
	public static void load(Context context) {
		preferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		storageLocation = preferences.getString(KEY_STORAGE_LOCATION, "");
	}

	public static String getStorageLocation() {
		return storageLocation;
	}

	public static void setStorageLocation(String location) {
		storageLocation = location;
	}

	/**
	 * Needs load to have run first, because preferences is only assigned there; apply writes
	 * asynchronously.
	 */
	public static void save() {
		preferences.edit().putString(KEY_STORAGE_LOCATION, storageLocation).apply();
	}
}
