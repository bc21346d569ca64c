/*
 * Pairs an exception message with an ErrorCode so listener callbacks can report a numeric code;
 * ValdelixListenerContainer wraps other throwables in the message-only form.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDK の例外。エラーコードを持ちます (メッセージだけの例外は VALDELIX_UNEXPECTED_ERROR)。
 */
public class ValdelixException extends Exception {

	private final ErrorCode errorCode;

	public ValdelixException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ValdelixException(String message) {
		super(message);
		this.errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
