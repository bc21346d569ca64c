package jp.valdelix.sdk.common;

/**
 * ValdelixMutex.WaitFor の待ち条件と結果の受け取り。
 */
public interface ValdelixMutexCheckHandler {
	/**
	 * 待ちを終える条件が整ったら true を返します。
	 */
	boolean check();

	/**
	 * 条件が整ったら true、時間切れなら false で呼ばれます。
	 */
	void onFinish(boolean result);
}
