/*
 * Base for function classes; getIntValue converts a value through POJOType to Integer and unboxes
 * it.
 */
package kr.co.dormerex.nanoflow.expression;

import kr.co.dormerex.nanoflow.util.POJOType;

/**
 * BPELFunction 의 기본이 되는 클래스
 */
public abstract class BpelFunction {

	protected int getIntValue(Object value) {
		return ((Integer) POJOType.getPrimitiveValueAs(value, Integer.class)).intValue();
	}
	
}
