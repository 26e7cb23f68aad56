package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelActivityListener;
import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.FaultData;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;

import org.w3c.dom.Node;

/**
 * localFaultHandlers (확장): 선언된 액티비티(sequence 등)에 도달한 때부터 그 액티비티가 끝날 때까지의 fault handler.
 * 그 뒤에는 이전의 fault handler 로 돌아간다.
 */
public class LocalFaultHandler extends FaultHandler {
	private static final long serialVersionUID = 1L;

	private transient FaultHandler outerFaultHandler;
	private transient boolean reached = false;
	private transient BpelActivityListener restorer = new Restorer();

	public LocalFaultHandler(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void accept(BpelVisitor bpelVisitor) {
		if (faultHandling()) {	// BpelProcess.throwFault runs the catches
			super.accept(bpelVisitor);
			setFaultHandling(false);
			return;
		}
		if (!reached) {	// FaultHandler passes over its first run, the visit in the normal flow
			reached = true;
			super.accept(bpelVisitor);
		}
		FaultData faultData = getBpelExecutionContext().getFaultData();
		outerFaultHandler = faultData.getFaultHandler();
		faultData.setFaultHandler(this);
		getParent().addBpelActivityListener(restorer);
	}

	@Override
	protected Activity read(Node node) {
		appendChild(node);
		return this;
	}

	/**
	 * gives the fault handling back to the outer handler when the declaring activity ends
	 */
	private class Restorer implements BpelActivityListener {
		public void onStart(Activity activity) {
		}

		public void onEnd(Activity activity) {
			if (activity == getParent()) {
				getBpelExecutionContext().getFaultData().setFaultHandler(outerFaultHandler);
			}
		}

		public void onTimeout(Activity activity) {
		}

		public void onInterrupt(Activity activity) {
		}

		public void onException(Activity activity, Exception e) {
		}
	}
}
