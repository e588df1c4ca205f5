package unnamed;

/**
 * Exception carrying an error code and message as a {@link BillingResult}.
 */
public final class ApiException extends Exception {

	/**
	 * Set once, in the constructor.
	 */
	BillingResult error;

	private ApiException(BillingResult error) {
		this(error, null);
	}

	/**
	 * Create new ApiException with code and message.
	 *
	 * @param code error code
	 * @param message message
	 */
	public ApiException(int code, String message) {
		// No cause is attached.
		this(new BillingResult(code, message));
	}

	private ApiException(BillingResult error, Exception cause) {
		// The exception's message is the BillingResult message. The cause may be null.
		super(error.message, cause);
		this.error = error;
	}

	/**
	 * Create new ApiException with code, message and cause exception.
	 *
	 * @param code error code
	 * @param message message
	 * @param cause cause
	 */
	public ApiException(int code, String message, Exception cause) {
		this(new BillingResult(code, message), cause);
	}

}
