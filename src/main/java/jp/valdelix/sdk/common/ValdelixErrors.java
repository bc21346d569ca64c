/*
 * Lists the SDK's error codes, each with a fixed number and an English message; ValdelixException
 * takes its default message from here, and listeners receive the number through getValue.
 */
package jp.valdelix.sdk.common;

/**
 * SDK のエラーコードを定義します。
 */
public class ValdelixErrors {

	public enum ErrorCode {
		VALDELIX_UNEXPECTED_ERROR(1, "Unexpected error."),
		VALDELIX_PARAMETER_ERROR(2, "Parameter error."),
		VALDELIX_NO_AD_CONTENT(3, "No ad content."),
		VALDELIX_AD_TRACKING_LIMITED(4, "Ad tracking is limited."),
		VALDELIX_APPLICATION_NOT_FOUND(5, "Application not found."),
		VALDELIX_NEED_TO_INITIALIZE(6, "SDK needs to be initialized."),
		VALDELIX_SDK_VERSION_NOT_SUPPORTED(7, "Android version not supported."),
		VALDELIX_ADNATIVE_JSON_ERROR(8, "Native ad data error."),
		/**
		 * Numbers run 1 to 9 in declaration order; getValue is what reaches onFailedOpen as
		 * errorCode, so renumbering changes what apps receive.
		 */
		VALDELIX_FREQUENCY_ZERO(9, "Display frequency is zero.");

		private final int value;
		private final String message;

		ErrorCode(int value, String message) {
			this.value = value;
			this.message = message;
		}

		public int getValue() {
			return value;
		}

		public String getMessage() {
			return message;
		}
	}
}
