/*
 * BpelException subtype for a receive timeout; isReceiveTimeoutException returns true for it.
 */
package kr.co.dormerex.nanoflow.exception;

public class ReceiveTimeoutException extends BpelException {
	private static final long serialVersionUID = 1L;

    public ReceiveTimeoutException(String message) {
        super(message);
    }
}
