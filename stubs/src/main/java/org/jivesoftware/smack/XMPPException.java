/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

/**
 * A failed request, a failed login or a connection that could not be opened.
 */
public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMPPException() {
		super();
	}

	public XMPPException(String message) {
		super(message);
	}
}
