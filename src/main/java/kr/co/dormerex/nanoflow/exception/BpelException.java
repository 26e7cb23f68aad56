/*
 * Runtime exception for process execution that can carry the DOM node where the failure arose,
 * plus the underlying cause. When a node is present, toString appends an XPath expression built
 * from it, so the message points at the place in the process document. logging writes the full
 * error stack through the class logger, and loggingThrow logs first and then throws this same
 * instance.
 */
package kr.co.dormerex.nanoflow.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

import xutil4j.common.ErrorUtils;

/**
 * Bpel 전용 Exception
 */
public class BpelException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(BpelException.class);

	/**
	 * Set only by the two constructors that take a Node; otherwise null, and toString then omits
	 * the bracketed XPath.
	 */
	private Node location;

	private Throwable exception;

    public BpelException(String message, Node location) {
        this(message);
        this.location = location;
    }

    public BpelException(String message, Throwable throwable, Node location) {
        this(message, throwable);
        this.exception = throwable;
        this.location = location;
    }

    public BpelException(String message, Throwable throwable) {
        super(message, throwable);
        this.exception = throwable;
    }

    public boolean isReceiveTimeoutException() {
        return this instanceof ReceiveTimeoutException;
    }

    /**
     * Returns null when the exception was built without a throwable.
     */
    public Exception getNativeException() {
        return (Exception) this.exception;
    }

    public BpelException(String message) {
        super(message);
    }

    public Node getLocation() {
        return location;
    }

    public String toString() {
        String output = super.toString();
        return (location != null)? output + " [" + XPathUtils.getXPathExprFromNode(location) + "]" : output;
    }

    public void logging() {
    	logger.error(ErrorUtils.getErrorStack(this));
    }

    public void loggingThrow() {
    	logging();
    	throw this;
    }
}
