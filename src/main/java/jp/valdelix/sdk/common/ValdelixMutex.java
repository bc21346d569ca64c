/*
 * Polls a caller-supplied condition on one shared daemon scheduler thread every 100 ms until it
 * holds or a deadline passes, then reports the result once through onFinish.
 */
package jp.valdelix.sdk.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 条件が整うまで待ってから処理を続けるための待ち合わせ。
 */
public class ValdelixMutex {

	private static final long DEFAULT_TIMEOUT_MILLIS = 10000L;
	private static final long POLL_INTERVAL_MILLIS = 100L;

	private static final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ValdelixMutex");
		t.setDaemon(true);
		return t;
	});

	/**
	 * handler.check() が true になるまで待ち、onFinish(true) を呼びます。timeoutMillis (null なら 10 秒) を過ぎたら
	 * onFinish(false) を呼びます。すでに true ならその場で、待った場合は待ち合わせのスレッドで呼びます。
	 */
	public static void WaitFor(Long timeoutMillis, final ValdelixMutexCheckHandler handler) {
		if (handler.check()) {
			handler.onFinish(true);
			return;
		}
		// The deadline is fixed here: with a 500 ms timeout, checks run at about 100, 200, 300 and
		// 400 ms, then onFinish(false). With zero or a negative timeout, one check still runs
		// after 100 ms before finishing.
		final long deadline = System.currentTimeMillis() + (timeoutMillis != null ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS);
		_scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				boolean ok = handler.check();
				if (!ok && System.currentTimeMillis() < deadline) {
					// Reschedules the same Runnable instead of sleeping, so all callers' waits
					// share the single thread, and a slow check() delays every one of them.
					_scheduler.schedule(this, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
					return;
				}
				handler.onFinish(ok);
			}
		}, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
	}
}
