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
	 * @param e    message
	 */
	public ApiException(int code, String e) {
		// No cause is attached.
		this(new BillingResult(code, e));
	}

	private ApiException(BillingResult error, Exception e) {
		// The exception's message is the BillingResult message. The cause may be null.
		super(error.message, e);
		this.error = error;
	}

	/**
	 * Create new ApiException with code, message and cause exception.
	 *
	 * @param code error code
	 * @param e    message
	 * @param t    cause
	 */
	public ApiException(int code, String e, Exception t) {
		this(new BillingResult(code, e), t);
	}

}
