/*
 * Compiles Groovy source text into a class once, caching it under the full source string so later
 * calls with identical text reuse it. Each execute then creates a fresh instance of that class and
 * invokes the named method with the given arguments. clear() empties the cache, so the next call
 * compiles again.
 */
package kr.co.dormerex.nanoflow.script;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//실행하려면 메소드루 접근이 필요하다.
public class BpelGroovy {

	private static Map<String, Class<? extends Object>> scripts = new ConcurrentHashMap<String, Class<? extends Object>>();

	public static void clear() {
		scripts.clear();
	}

	public static Object execute(String snippet, String operation, Object[] arguments) throws InstantiationException,
			IllegalAccessException {

		Class<? extends Object> groovyClass = getGroovyClass(snippet);
		// A new instance is made on every call, so fields are not carried between executions. The
		// class needs a no-argument constructor that newInstance can reach.
		GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();

		return groovyObject.invokeMethod(operation, arguments);
	}

	private static Class<? extends Object> getGroovyClass(String script) {

		if (scripts.containsKey(script)) {
			return scripts.get(script); // script => like key
		}

		// Each uncached script is parsed with its own loader.
		GroovyClassLoader loader = new GroovyClassLoader();
		Class<? extends Object> groovyClass = loader.parseClass(script);

		scripts.put(script, groovyClass); // 스크를 Class.

		return groovyClass;
	}
}
