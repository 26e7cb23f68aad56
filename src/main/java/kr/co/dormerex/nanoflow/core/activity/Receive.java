package kr.co.dormerex.nanoflow.core.activity;

import java.util.Collections;
import java.util.List;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.ReservedCorrelationData;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.exception.ReceiveTimeoutException;

import org.w3c.dom.Node;

/**
 * correlation 이 없으면 요청 메시지를, 있으면 BpelProcessManager.awake 로 그 correlation id 에 보내진 메시지를 입력 변수로 받는다
 */
public class Receive extends Activity {
	private static final long serialVersionUID = 1L;
	private String correlation;
	/**
	 * A negative value means no timeout attribute was read, so getTimeout falls back to the
	 * manager's receive timeout.
	 */
	private int timeout = -1;

	private transient Object correlationId;
	private transient boolean received = false;

	public Receive(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		try {
			if (receive()) {
				getBpelVisitor().visit(this);	// the branch of an onMessage or onAlarm
				onEnd(this);
			}
		} catch (Exception ex) {
			onException(this, ex);
		}
	}

	/**
	 * @return false when no message came in time
	 */
	protected boolean receive() throws InterruptedException {
		if (correlation == null) {
			getBpelExecutionContext().getVariableData().setValues(getInputs(), getBpelExecutionContext().getReqMessages());
			return true;
		}
		// The correlation attribute names a variable, and that variable's value is the id to wait
		// under.
		Object corId = getVariable(correlation);
		getBpelExecutionContext().setDefaultCorrelationId(corId);
		register(corId);
		try {
			if (waitForAwake(this, Collections.singletonList(this), getTimeout()) != null) {
				return true;
			}
		} finally {
			// This runs on every exit, including an interrupt. remove(key, value) drops the entry
			// only while it still maps to this receive.
			removeCorrelation();
		}
		timeout(this, corId);
		return false;
	}

	/**
	 * takes the message that an awake reserved for the id beforehand, else waits for one under the id
	 */
	void register(Object corId) {
		correlationId = corId;
		received = false;
		// This takes the same lock as BpelProcessManager.awake, so an awake cannot land between
		// the reservation check and the registration and be lost.
		synchronized (getBpelProcessManager()) {	// the lock of BpelProcessManager.awake
			ReservedCorrelationData reserved = getBpelProcessManager().getReservedCorrelations().remove(corId);
			if (reserved != null) {
				// This sets received before any wait, so waitForAwake returns at once without
				// blocking.
				awake(reserved.getAwakeArgs());
			} else {
				getBpelProcessManager().setCorrelations(corId, this);
			}
		}
	}

	void removeCorrelation() {
		getBpelProcessManager().getCorrelations().remove(correlationId, this);
	}

	/**
	 * called by BpelProcessManager.awake: sets the input variables and wakes the waiting thread
	 */
	public void awake(Object[] objects) {
		Object monitor = getMonitor();
		// The inputs and the flag are written under the monitor that waitForAwake reads them
		// under.
		synchronized (monitor) {
			getBpelExecutionContext().getVariableData().setValues(getInputs(), objects);
			getBpelExecutionContext().setReceived(true);
			received = true;
			monitor.notifyAll();
		}
	}

	/**
	 * @return the object on which the receiving thread waits
	 */
	protected Object getMonitor() {
		return this;
	}

	/**
	 * waits on the monitor until an awake reaches one of the receives or the timeout passes
	 * @return the receive that was reached, or null
	 */
	static Receive waitForAwake(Object monitor, List<? extends Receive> receives, long timeout) throws InterruptedException {
		// The deadline is fixed once, so a notify for another receive or a spurious wakeup does
		// not extend it. With timeout 5000 and a wakeup after 2000 ms, the next wait is 3000.
		long end = System.currentTimeMillis() + timeout;
		synchronized (monitor) {
			while (true) {
				for (Receive each : receives) {
					if (each.received) {
						return each;
					}
				}
				long rest = end - System.currentTimeMillis();
				// This check also keeps wait(0), which would wait forever, from being reached when
				// timeout is 0 or negative.
				if (rest <= 0) {
					return null;
				}
				monitor.wait(rest);
			}
		}
	}

	/**
	 * signals the timeout, then faults the activity with a ReceiveTimeoutException
	 */
	static void timeout(Activity activity, Object corId) {
		activity.onTimeout(activity);
		activity.onException(activity, new ReceiveTimeoutException(ErrorMessages.format(ErrorKey.RECEIVE_TIMEOUT, activity.getName(), corId)));
	}

	public int getTimeout() {
		// 0 is kept as is and times out at once unless a message is already there.
		return timeout < 0 ? getBpelProcessManager().getReceiveTimeout() : timeout;
	}

	protected void readTimeout(Node node) {
		String value = getAttrValueIgnoreExceptionNullReturn(node, TAG_TIMEOUT);
		if (value != null) {
			// A non-numeric attribute throws NumberFormatException while reading.
			timeout = Integer.parseInt(value.trim());
		}
	}

	String getCorrelation() {
		return correlation;
	}

	@Override
	protected Activity read(Node node) {
		correlation = getAttrValueIgnoreExceptionNullReturn(node, TAG_CORRELATION);
		readTimeout(node);
		readInputsAndOutput(node);
		return this;
	}
}
