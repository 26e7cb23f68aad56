/*
 * Describes one input of an activity: its raw text, whether it names a variable, and the Java
 * class resolved for it by POJOType.
 */
package kr.co.dormerex.nanoflow.core.data;

import kr.co.dormerex.nanoflow.util.POJOType;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class InputData {
	private String input;
	private Class<? extends Object> type;
	private boolean isVariable = false;

	public InputData(String input, String type, boolean isVariable, Node node, String attributeName) {
		this.input = input;

		// The type is resolved unless the input is a variable with an empty type string. For
		// isVariable true and type "", the type stays null.
		if ((isVariable && StringUtils.isNotEmpty(type)) || !isVariable) {
			this.type = POJOType.getType(type, node, attributeName);
		}
		this.isVariable = isVariable;
	}

	public boolean isVariable() {
		return isVariable;
	}

	public String getInput() {
		return input;
	}

	public Class<? extends Object> getType() {
		return type;
	}
}
