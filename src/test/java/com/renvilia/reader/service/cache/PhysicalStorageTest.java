/*
 * Robolectric tests of PhysicalStorage that cover image naming, free space read from registered
 * StatFs stats, oldest-first cache deletion when space is low, and the first-run choice between SD
 * card and phone storage. Each test builds files under one fixed cache path, and the after-hook
 * removes them.
 */
package com.renvilia.reader.service.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renvilia.reader.ReaderApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhysicalStorageTest {
	private static final String CACHE_PATH = "/data/data/com.renvilia.reader.ywzc/widget/cache/";
	private final File cacheFolder = new File(CACHE_PATH);

	/**
	 * Deletes the nested file first, because File.delete fails on a non-empty folder; listFiles
	 * returns null when the folder was never made.
	 */
	@After
	public void deleteCacheFolder() {
		new File(CACHE_PATH + "folder/inner.jpg").delete();
		File[] files = cacheFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		cacheFolder.delete();
	}

	/** 缓存目录：count 个文件，新旧顺序与名字不同；返回从旧到新的名字 */
	private List<String> makeCacheFolder(int count, int availableBlocks) throws Exception {
		cacheFolder.mkdirs();
		// Registers 4000 blocks with availableBlocks free; the space assertion below implies
		// 4096-byte blocks.
		ShadowStatFs.registerStats(CACHE_PATH, 4000, availableBlocks, availableBlocks);
		String[] oldestFirst = new String[count];
		for (int i = 0; i < count; i++) {
			// The ages form a permutation only when count shares no factor with 3. For count 7 the
			// ages run 0,3,6,2,5,1,4, so oldest-first is image0, image5, image3, image1, image6,
			// image4, image2.
			int age = (i * 3) % count;
			File file = new File(cacheFolder, "image" + i + ".jpg");
			file.createNewFile();
			file.setLastModified(1000000000000L + age * 60000L);
			oldestFirst[age] = file.getName();
		}
		return Arrays.asList(oldestFirst);
	}

	@Test
	public void imageNameIsUrlHashPlusExtension() {
		String url = "http://img.renvilia.com/covers/42.jpg";
		assertEquals(url.hashCode() + ".jpg", PhysicalStorage.getImageName(url));
		assertNull(PhysicalStorage.getImageName(null));
		// 路径里没有点：没有扩展名
		assertEquals("http://img.renvilia.com/covers/42".hashCode() + "",
				PhysicalStorage.getImageName("http://img.renvilia.com/covers/42"));
		// The dots in the host give no extension; only a dot in the last path part would.
		assertEquals("covers/42".hashCode() + "", PhysicalStorage.getImageName("covers/42"));
	}

	@Test
	public void noCacheFolderHasNoSpaceAndNothingToFree() {
		assertEquals(0L, PhysicalStorage.getAvailableSpace());
		PhysicalStorage.freeCacheSpace();
		assertFalse(cacheFolder.exists());
	}

	@Test
	public void moreThanFiveMegabytesFreeDeletesNothing() throws Exception {
		makeCacheFolder(7, 1281);
		// 1281 × 4096 = 5,246,976 bytes, just over 5,242,880.
		assertEquals(1281L * 4096, PhysicalStorage.getAvailableSpace());
		PhysicalStorage.freeCacheSpace();
		assertEquals(7, cacheFolder.list().length);
	}

	@Test
	public void fiveMegabytesOrLessDeletesOldestFirstUntilEmpty() throws Exception {
		// 1280 × 4096 is exactly 5,242,880 bytes, and the registered stats never change, so
		// deletion goes on until the folder is empty.
		List<String> oldestFirst = makeCacheFolder(7, 1280);
		PhysicalStorage.freeCacheSpace();
		assertEquals(0, cacheFolder.list().length);
		List<String> deleted = new ArrayList<>();
		// The deletion order is read from debug logs, which appear because ServiceConst.DEBUG is
		// true and NLog forwards to Log.d.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cachelog")) {
			deleted.add(item.msg.replace("delete file name == ", ""));
		}
		assertEquals(oldestFirst, deleted);
	}

	@Test
	public void undeletableEntryStopsFreeing() throws Exception {
		makeCacheFolder(7, 1280);
		File inner = new File(CACHE_PATH + "folder/inner.jpg");
		inner.getParentFile().mkdir();
		inner.createNewFile();
		// Runs on a daemon thread with a 20-second join, so an endless loop fails the test instead
		// of hanging it. Afterwards all images are gone and only the non-empty folder remains.
		Thread freeing = new Thread(PhysicalStorage::freeCacheSpace);
		freeing.setDaemon(true);
		freeing.start();
		freeing.join(20000);
		assertFalse(freeing.isAlive());
		assertEquals(Arrays.asList("folder"), Arrays.asList(cacheFolder.list()));
	}

	@Test
	public void firstRunWithCardKeepsImagesOnCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String card = Environment.getExternalStorageDirectory().getPath();
		assertTrue(PhysicalStorage.isStorageLocationValid());
		// 应用重新启动：内存中的值丢失，从保存的设置读回
		ReaderPreferences.setStorageLocation("");
		((ReaderApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(card, ReaderPreferences.getStorageLocation());
		assertEquals(card + "/Reader_ywzc/Images/", PhysicalStorage.getImagePath());
	}

	@Test
	public void firstRunWithoutCardKeepsImagesOnPhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(PhysicalStorage.isStorageLocationValid());
		assertEquals("phone", ReaderPreferences.getStorageLocation());
		assertEquals("/data/data/com.renvilia.reader.ywzc/Reader_ywzc/Images/", PhysicalStorage.getImagePath());
		// Once phone is chosen, a card mounted later neither validates the location nor replaces
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(PhysicalStorage.isStorageLocationValid());
		assertEquals("phone", ReaderPreferences.getStorageLocation());
	}
}
