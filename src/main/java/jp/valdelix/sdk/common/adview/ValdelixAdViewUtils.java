/*
 * Process-wide list of shown ad views, each tagged with its SdkType, in push order. Push, remove
 * and snapshot synchronize on the class; bringAdViewToFront reads the last entry under the same
 * lock and then acts on the main thread.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * 表示中の広告 View のスタック (表示した順)。
 */
public class ValdelixAdViewUtils {

	private static final class StackItem {
		final SdkType sdkType;
		final ValdelixAdViewCore view;

		StackItem(SdkType sdkType, ValdelixAdViewCore view) {
			this.sdkType = sdkType;
			this.view = view;
		}
	}

	private static final List<StackItem> _stack = new ArrayList<>();

	public static synchronized void adViewStackPush(SdkType sdkType, ValdelixAdViewCore view) {
		// Removing first keeps a single entry per type and view and moves a re-pushed view to the
		// top: [A, B] after pushing A becomes [B, A].
		adViewStackRemove(sdkType, view);
		_stack.add(new StackItem(sdkType, view));
	}

	public static synchronized void adViewStackRemove(SdkType sdkType, ValdelixAdViewCore view) {
		// Iterating backwards keeps removals from shifting entries that are still to be checked.
		for (int i = _stack.size() - 1; i >= 0; i--) {
			if (_stack.get(i).sdkType == sdkType && _stack.get(i).view == view) {
				_stack.remove(i);
			}
		}
	}

	/**
	 * 最後に表示した広告 View を (全画面なら) 前面に出します。UI スレッドで行います。
	 */
	public static void bringAdViewToFront() {
		final ValdelixAdViewCore top;
		synchronized (ValdelixAdViewUtils.class) {
			if (_stack.isEmpty()) {
				return;
			}
			top = _stack.get(_stack.size() - 1).view;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			// The view may be detached between the read and the post, so only attached views are
			// raised.
			if (top.getParent() != null) {
				top.bringAdViewToFront();
			}
		});
	}

	/**
	 * 表示中の広告 View (表示した順、呼び出し時点の写し)。
	 */
	public static synchronized Iterable<ValdelixAdViewCore> getAllAdViewStack() {
		// A copy, so callers can iterate while other threads push or remove.
		List<ValdelixAdViewCore> views = new ArrayList<>();
		for (StackItem item : _stack) {
			views.add(item.view);
		}
		return views;
	}
}
