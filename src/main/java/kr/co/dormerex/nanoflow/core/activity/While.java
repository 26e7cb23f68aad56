/*
 * Repeats its child activities in one of two modes, chosen by whether a condition attribute was
 * read. In condition mode, an XPath condition is evaluated before each pass, and passes continue
 * while it is true. In collection mode, the loop walks a List, Map or array variable and sets the
 * element, index or key variables before each pass. Each pass runs the children through the
 * visitor and increments loopcnt. Termination of the context or an exception stops the loop.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

import org.w3c.dom.Node;

public class While extends Activity {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the most recent condition result.
	 */
	private boolean returnV = false;
	private String condition;	
	private String collection;
	private String element;
	private String index;
	private String key;
	/**
	 * Never reset by run(), so it counts passes across every run of this instance.
	 */
	private int loopcnt = 0;
	
	
	public While(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	
	protected int getLoopcnt() {
		return loopcnt;
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		if (this.condition == null) {
			executeWithoutCondition();
		} else {
			executeWithCondition();
		}
		
	}
	
	void executeWithCondition() {
		// Termination is checked before each condition evaluation. onEnd below runs even when the
		// loop left after an exception.
		while (!getBpelExecutionContext().isTerminate()) {
			Object ret = null;
			try {
				// ret is assigned before conversion so the error message can show the raw query
				// result.
				ret = xpathQuery(condition);				
				returnV = getBoolean(ret);
				if (returnV) {
					getBpelVisitor().visit(this);
					loopcnt++;
				} else {
					break;
				}
			} catch (Exception e) {
				onException(this, new BpelException(ErrorMessages.format(ErrorKey.INVALID_CONDITION_RESULT, ret, e), e));
				break;
			}
		}
		onEnd(this);
	
	}
	
	void executeWithoutCondition() {
		try {
			// A null variable value reaches getClass() in the array check and throws
			// NullPointerException, which the outer catch passes to onException.
			Object collectionVariable = getBpelExecutionContext().getVariableData().getValue(this.collection);
			if (collectionVariable instanceof List<?>) {
				List<?> list = (List<?>)collectionVariable;
				for (int j=0;j<list.size();j++) {
					if (this.index != null) {
						// Zero-based position: for a list [a, b] the index variable is 0, then 1.
						getBpelExecutionContext().getVariableData().setValue(this.index, j);
					}
					if (!executeChildren(list.get(j))) {
						break;
					}
				}
			}else if (collectionVariable instanceof Map) {
				Map<?, ?> map = (Map<?, ?>)collectionVariable;
				@SuppressWarnings("unchecked")
				Iterator iterator = map.entrySet().iterator();	
				while (iterator.hasNext()){
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iterator.next();
					if (this.key != null) {
						getBpelExecutionContext().getVariableData().setValue(this.key, entry.getKey());
					}
					if (!executeChildren(entry.getValue())) {
						break;
					}
				}
			}else if (collectionVariable.getClass().isArray()){
				for (int j=0;j<Array.getLength(collectionVariable);j++) {
					if (this.index != null) {
						getBpelExecutionContext().getVariableData().setValue(this.index, j);						
					}
					if (!executeChildren(Array.get(collectionVariable, j))) {
						break;
					}
				}				
			}else {
				// Unsupported types are reported, and the return skips onEnd.
				onException(this, new BpelException(ErrorMessages.format(ErrorKey.INVALID_COLLECTION_TYPE, collectionVariable.getClass().getName())));
				return;
			}
			// Also reached when executeChildren stopped early, including after it already called
			// onException.
			onEnd(this);
		}catch(Exception ex){
			onException(this, ex);
		}
	}
	
	boolean executeChildren(Object value){
		// Returns false to stop the iteration and true to continue.
		if (this.getBpelExecutionContext().isTerminate()) {
			return false;
		}
		try {
			if (element != null) {
				getBpelExecutionContext().getVariableData().setValue(this.element, value);
			}
			getBpelVisitor().visit(this);
			// Counts only passes that finished without an exception.
			loopcnt++;			
		}catch(Exception ex) {
			onException(this, ex);
			return false;
		}
		return true;
	}
	
    @Override
    public void onException(Activity activity, Exception e) {
   		super.onException(activity, e);
    }
    
	@Override
	public Activity read(Node node) {
		readConditionQuery(node);
		readCollection(node);		
		// Both attribute groups are always read, but a non-null condition makes run() ignore the
		// collection settings.
		return this.appendChild(node);
	}	
	
	void readConditionQuery(Node node) {
		// An absent attribute yields null, which selects collection mode.
		condition = getAttrValueIgnoreExceptionNullReturn(node, "condition");
	}
	void readCollection(Node node) {
		collection = getAttrValueIgnoreExceptionNullReturn(node, "collection");
		element = getAttrValueIgnoreExceptionNullReturn(node, "element");
		index   = getAttrValueIgnoreExceptionNullReturn(node, "index");
		key     = getAttrValueIgnoreExceptionNullReturn(node, "key");
	}	

}
