package gsg.satnhue.utils;

/**
 * The outcome of a billing operation: the store's response code (0 is success, negative codes are
 * the helper's own) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/**
	 * Only 0 is success; every store error and every negative helper code is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
