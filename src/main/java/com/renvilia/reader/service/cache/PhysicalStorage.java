/*
 * Chooses between the mounted external card and a fixed app-data path for images, stores that
 * choice in ReaderPreferences, and keeps a fixed cache directory above 5 MB of free space.
 * getImagePath depends on isStorageLocationValid, which may rewrite the stored choice.
 * freeCacheSpace alternates getAvailableSpace and deleteOldestFiles.
 */
package com.renvilia.reader.service.cache;

import android.os.Environment;
import android.os.StatFs;

import com.renvilia.reader.service.constant.ServiceConst;
import com.renvilia.reader.service.util.NLog;

import java.io.File;

/**
 * 使用本地存储
 */
public class PhysicalStorage {
	private static final Boolean debug = ServiceConst.DEBUG;

	
    /**
     * Returns true only when the stored location matches the current external path, ignoring case.
     * An empty stored value is first set to the external path or "phone" and saved, and a stored
     * external path becomes "phone" once the card is unmounted. With no card the external path is
     * null, so the result is false.
     */
    public static boolean isStorageLocationValid() {
        String savedLocation = ReaderPreferences.getStorageLocation();
        String externalStoragePath = getExternalStoragePath();
        if (savedLocation.equals("")) {
            // data为空说明第一次运行这个功能
            if (!isExternalStorageMounted())
                savedLocation = "phone";
            else
                savedLocation = externalStoragePath;
            ReaderPreferences.setStorageLocation(savedLocation);
            ReaderPreferences.save();
        } else if (savedLocation.equalsIgnoreCase(externalStoragePath)) {
            // 如果外部存贮卡发生了改变，那么设置为手机存储
            if (!isExternalStorageMounted()) {
                savedLocation = "phone";
                ReaderPreferences.setStorageLocation("phone");
                ReaderPreferences.save();
            } else {
                savedLocation = externalStoragePath;
            }
        }
        return savedLocation.equalsIgnoreCase(getExternalStoragePath());
    }
    
    /**
     * 获得SD卡路径，如果sd卡未挂载，则返回null
     */
    public static String getExternalStoragePath() {
        String path;
        if (isExternalStorageMounted())
            path = Environment.getExternalStorageDirectory().getPath();
        else
            path = null;
        return path;
    }
    
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    public static String getImagePath() {
        // 返回当前图片路径
        String phoneBasePath;
        phoneBasePath = "/data/data/com.renvilia.reader.ywzc/Reader_ywzc/Images/";
        try {
            // Any exception from the preference or storage checks falls back to the in-app path.
            return isStorageLocationValid() ? getExternalStoragePath() + "/Reader_ywzc/Images/" : phoneBasePath;
        } catch (Exception e) {
            return phoneBasePath;
        }
    }

	public static String getCachePath() {
		return "/data/data/com.renvilia.reader.ywzc/widget/cache/";

	}

    public static long getAvailableSpace() {
        String cachePath = getCachePath();
        File cacheFolder = new File(cachePath);
        long availableBytes;
        if (cacheFolder.exists() && cacheFolder.isDirectory()) {
            StatFs fs = new StatFs(cachePath);
            // Widened to long before multiplying, so large volumes do not overflow int; 4096 ×
            // 2000 blocks gives 8,192,000 bytes.
            availableBytes = (long)fs.getBlockSize() * fs.getAvailableBlocks();
        } else
            availableBytes = 0L;
        return availableBytes;
    }

	/**
	 * 保证图片的存储空间>5M如果小于5M，则删除部分老的文件 以确保图片缓存有足够的空间。
	 */
	public static void freeCacheSpace() {
		// Loops until more than 5242880 bytes (5 * 1024 * 1024) are free; each pass deletes up to
		// five files, and the loop stops when a pass deletes nothing.
		while (getAvailableSpace() <= 5242880L) {
			// 没有文件可删时停止，避免死循环
			if (!deleteOldestFiles(getCachePath())) {
				break;
			}
		}
	}

	/**
	 * 删除指定目录下最旧的5个文件
	 */
	private static boolean deleteOldestFiles(String folder) {
		boolean deleted = false;

		File cacheFolder = new File(folder);

		if (cacheFolder.exists()
				&& cacheFolder.isDirectory()) {
			try {
				File[] files = cacheFolder.listFiles();
				if (files != null && files.length != 0) {

					// 按修改时间从旧到新排序
					for (int i = 0; i < files.length; i++) {
						for (int j = i; j < files.length; j++) {
							// Swaps whenever a later entry is older, so slot i ends up holding the
							// oldest remaining file.
							if (files[i].lastModified() > files[j]
									.lastModified()) {
								File temp = files[j];
								files[j] = files[i];
								files[i] = temp;
							}
						}
					}

					for (int i = 0; i < files.length && i < 5; i++) {
						if (debug) {
							NLog.d("cachelog",
									"delete file name == " + files[i].getName());
						}

						// The result is true if at least one of up to five deletions succeeded.
						if (files[i].delete())
							deleted = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return deleted;

	}

	/**
	 * 根据图片URL生成缓存文件名
	 */
	public static String getImageName(String url) {
		NLog.d("PhysicalStorage", "getImageName, url : " + url);
		String filename = null;
		if (url != null) {

			// 扩展名只取最后一个"/"之后的部分，没有点则为空
			int dot = url.lastIndexOf(".");
			String extension = dot > url.lastIndexOf("/") ? url.substring(dot) : "";
			// 用URL的哈希值加扩展名作为文件名
			filename = String.valueOf(url.hashCode()) + extension;
			NLog.d("PhysicalStorage", "getImageName, filename : " + filename);
		}
		return filename;
	}
}
