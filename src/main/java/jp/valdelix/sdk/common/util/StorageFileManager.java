/*
 * Downloads files into an app-private cache folder and serves them from there while they are
 * younger than a configurable term. A lazily created singleton owns the folder, one background
 * thread and a main-thread Handler. getFile queues each request on that thread, downloads only
 * stale or missing files, and posts the result to the main looper. Requests run one at a time, so
 * a second request for the same path waits for the first and then finds the file fresh.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * 広告ファイル (テンプレート、画像、動画) のキャッシュ。ファイルはキャッシュフォルダ配下に保存し、保存期間内なら再利用します。
 * ダウンロードは 1 本ずつバックグラウンドで行い、結果は UI スレッドでハンドラへ伝えます。
 */
public class StorageFileManager {

	/**
	 * getFile の結果を受け取るハンドラ。
	 */
	public interface StorageManagerHandler {
		void onFinished(String url, String filePath);

		void onFailed(String url, Exception e);
	}

	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 60000;

	/**
	 * Stays null until Initialize succeeds; it is read and written only inside synchronized
	 * methods.
	 */
	private static StorageFileManager _instance = null;

	/**
	 * 保存期間 (秒)。既定は 3 日。
	 */
	private static volatile long _cacheExpireTerm = 259200L;

	private final File _cacheDir;
	/**
	 * A single daemon worker runs all downloads one after another.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "StorageFileManager");
		t.setDaemon(true);
		return t;
	});
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	private StorageFileManager(File cacheDir) {
		_cacheDir = cacheDir;
	}

	/**
	 * Context が設定されていればインスタンスとキャッシュフォルダを用意します。
	 */
	public static synchronized void Initialize() {
		Context context = ValdelixSettings.getContext();
		// Without a Context nothing is created. A failed mkdirs also leaves the instance null, so
		// the next call tries again.
		if (_instance == null && context != null) {
			File dir = new File(context.getCacheDir(), "valdelix");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				LogUtils.debug("### StorageFileManager: cannot create " + dir);
				return;
			}
			_instance = new StorageFileManager(dir);
		}
	}

	/**
	 * 未初期化 (Context 未設定) なら null。
	 */
	public static synchronized StorageFileManager getInstance() {
		return _instance;
	}

	/**
	 * キャッシュフォルダのパス (末尾の / なし)。Context 未設定なら null。
	 */
	public static String getCacheDirPath() {
		Initialize();
		StorageFileManager sfm = getInstance();
		return sfm != null ? sfm._cacheDir.getAbsolutePath() : null;
	}

	/**
	 * キャッシュフォルダのパス (末尾の / あり)。
	 */
	public static String getCacheDir() {
		return getCacheDirPath() + "/";
	}

	public static void setCacheExpireTerm(long seconds) {
		_cacheExpireTerm = seconds;
	}

	/**
	 * アプリがデバッグ可能 (debuggable) か。
	 */
	public static boolean IsDebug() {
		Context context = ValdelixSettings.getContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * キャッシュフォルダ配下 (例 "/movie/a.mp4") に保存期間内のファイルがあるか。
	 */
	public static boolean checkStorageFile(String path) {
		String dir = getCacheDirPath();
		return dir != null && isFresh(new File(dir + path));
	}

	private static boolean isFresh(File file) {
		// A file is fresh while lastModified plus the term in milliseconds is still ahead of now.
		// With the default 259200 s, a file written at time t is reused until t + 259,200,000 ms;
		// a term of 0 makes every existing file stale.
		return file.isFile() && file.lastModified() + _cacheExpireTerm * 1000L > System.currentTimeMillis();
	}

	/**
	 * url のファイルをキャッシュフォルダ配下の path に保存し、onFinished(url, 絶対パス) を呼びます。
	 * 保存期間内のファイルがあればダウンロードしません。失敗したら onFailed(url, 例外)。
	 */
	public static void getFile(final String url, final String path, final StorageManagerHandler handler) {
		Initialize();
		final StorageFileManager sfm = getInstance();
		if (sfm == null) {
			// This failure is reported synchronously on the caller's thread, unlike the posted
			// results below.
			handler.onFailed(url, new IOException("StorageFileManager not initialized"));
			return;
		}
		final File file = new File(sfm._cacheDir, path);
		sfm._executor.execute(() -> {
			try {
				// The freshness check runs on the worker, after any download of the same file
				// queued earlier has finished.
				if (!isFresh(file)) {
					download(url, file);
				}
				sfm._mainHandler.post(() -> handler.onFinished(url, file.getAbsolutePath()));
			} catch (Exception e) {
				sfm._mainHandler.post(() -> handler.onFailed(url, e));
			}
		});
	}

	private static void download(String url, File file) throws IOException {
		File parent = file.getParentFile();
		// Missing subfolders of the target path are created first.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		// The body goes to a ".part" sibling and is renamed only after it is fully copied, so an
		// interrupted transfer never leaves a partial file at the target path.
		File tmp = new File(file.getPath() + ".part");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			int status = conn.getResponseCode();
			// Any non-2xx status fails before the body is read.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + url);
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
			LogUtils.debug("### StorageFileManager: saved " + url + " -> " + file);
		} finally {
			conn.disconnect();
			// Removes leftover partial data after a failure; after a successful rename the .part
			// file no longer exists.
			tmp.delete();
		}
	}
}
