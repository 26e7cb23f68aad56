package kr.co.dormerex.nanoflow.core.activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.apache.commons.lang.ClassUtils;

/**
 * onMessage 와 onAlarm 중 정확히 하나의 가지(branch)를 실행한다
 */
public class Pick extends Activity {
	private static final long serialVersionUID = 1L;

	public Pick(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		try {
			Receive branch = receiveRequest();
			if (branch == null) {
				branch = waitForMessage();
			}
			if (branch == null) {
				Receive.timeout(this, null);
				return;
			}
			branch.setParent(this);
			setChild(branch);
			branch.accept(getBpelVisitor());
			onEnd(this);
		} catch (Exception ex) {
			onException(this, ex);
		}
	}

	/**
	 * @return the onMessage without correlation whose inputs fit the request messages in number and type, or null
	 */
	private Receive receiveRequest() {
		Object[] messages = getBpelExecutionContext().getReqMessages();
		Iterator<Activity> iter = getChildren().iterator();
		while (iter.hasNext()) {
			Activity each = iter.next();
			if (each instanceof PickMessage && ((PickMessage) each).getCorrelation() == null && fits(each.getInputTypes(), messages)) {
				getBpelExecutionContext().getVariableData().setValues(each.getInputs(), messages);
				return (Receive) each;
			}
		}
		return null;
	}

	private boolean fits(Class<?>[] types, Object[] messages) {
		if (types.length != messages.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (messages[i] != null && !ClassUtils.primitiveToWrapper(types[i]).isInstance(messages[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * waits for the first awake on any onMessage's correlation, up to the onAlarm's timeout
	 * @return the onMessage that was reached, the onAlarm after the timeout, or null without an onAlarm
	 */
	private Receive waitForMessage() throws InterruptedException {
		Receive alarm = null;
		List<Receive> messages = new ArrayList<Receive>();
		Iterator<Activity> iter = getChildren().iterator();
		while (iter.hasNext()) {
			Activity each = iter.next();
			each.setParent(this);
			if (each instanceof PickAlarm) {
				alarm = (Receive) each;
			} else if (each instanceof PickMessage && ((PickMessage) each).getCorrelation() != null) {
				PickMessage message = (PickMessage) each;
				messages.add(message);
				message.register(getVariable(message.getCorrelation()));
			}
		}
		Receive reached = null;
		try {
			reached = Receive.waitForAwake(this, messages, alarm == null ? getBpelProcessManager().getReceiveTimeout() : alarm.getTimeout());
		} finally {
			for (Receive message : messages) {
				message.removeCorrelation();
			}
		}
		return reached == null ? alarm : reached;
	}
}
