/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.util;

/**
 * Parses text into a value of one type.
 */
public interface SimpleTypeParser {
    /**
     * @throws RuntimeException when the text is no value of the type
     */
    Object parse(String text);
}
