/*
 * Exception that carries an IabResult, taking its message from that result and optionally wrapping
 * a cause.
 */
package com.caldaza.utils.iab;

public class IabException extends Exception {
	private static final long serialVersionUID = 199999L;
	/**
	 * Package-private, so code in the same package can read the result directly; getResult exposes
	 * it elsewhere.
	 */
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
