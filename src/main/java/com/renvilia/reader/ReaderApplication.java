/*
 * Loads the saved image storage location into ReaderPreferences when the application process
 * starts.
 */
package com.renvilia.reader;

import android.app.Application;

import com.renvilia.reader.service.cache.ReaderPreferences;

/**
 * 应用入口：启动时读取阅读器设置
 */
public class ReaderApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ReaderPreferences.load(this);
	}
}
