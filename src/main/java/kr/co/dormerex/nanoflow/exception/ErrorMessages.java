/*
 * Looks up message templates in a resource bundle chosen once, at class load, from the JVM default
 * locale, and fills them with MessageFormat. Both format overloads go through getString. A missing
 * key does not throw; it comes back wrapped in exclamation marks.
 */
package kr.co.dormerex.nanoflow.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ErrorMessages {
	private static final String BUNDLE_NAME_KO = "kr.co.dormerex.nanoflow.exception.error-ko";
	private static final String BUNDLE_NAME_EN = "kr.co.dormerex.nanoflow.exception.error-en";

	private static ResourceBundle RESOURCE_BUNDLE = null;

    	static {
    		Locale locale = Locale.getDefault();
    		// Only Locale.KOREA (ko_KR) and Locale.KOREAN (ko) select the Korean bundle; ko with
    		// any other country falls through to English.
    		if(locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
    			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_KO);
    		} else {
    			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_EN);
    		}
    	}

    	private ErrorMessages() {
    	}

    	public static String format(String aKey,  Object aParam){
    		// Wraps the single argument so the template's {0} receives it.
    		return format(aKey, new Object[] {aParam});
    	}

    	public static String format(String aKey, Object... aArgs){
    		String template = getString(aKey);
    		return MessageFormat.format(template, aArgs);
    	}

    	public static String getString(String key) {
    		try {
    			return RESOURCE_BUNDLE.getString(key);
    		}
    		catch (MissingResourceException e) {
    			// The char '!' plus a String concatenates as text, so the key "x" yields "!x!".
    			return '!' + key + '!';
    		}
    	}
    }
