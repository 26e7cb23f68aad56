/*
 * Runs Groovy code. read takes the operation, the inputs, the output name and the text of a
 * snippet child. run passes the snippet, the operation and the input values to BpelGroovy.execute
 * and stores the result in the output variable. Any exception is wrapped in a BpelException with
 * the UNEXPECTED_ERROR key.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.script.BpelGroovy;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <snippet> 의 Groovy 클래스에서 operation 메소드를 입력값으로 실행한다
 */
public class Script extends Activity {
	private static final long serialVersionUID = 1L;
	private String operation;
	private String snippet;
	private String output;

	public Script(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		try {
			setOutputVariable(output, BpelGroovy.execute(snippet, operation, getInputValues()));
			onEnd(this);
		} catch (Exception ex) {
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.UNEXPECTED_ERROR, ex), ex));
		}
	}

	@Override
	protected Activity read(Node node) {
		operation = getAttribute(node, TAG_OPERATION);
		output = readInputsAndOutput(node);
		// If there are several snippet children, the last one wins; with none, snippet stays null.
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (TAG_SNIPPET.equals(list.item(i).getNodeName())) {
				snippet = getTextValue(list.item(i));
			}
		}
		return this;
	}
}
