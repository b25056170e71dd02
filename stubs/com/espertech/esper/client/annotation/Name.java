/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Statement name given in the text as {@code @Name("..")}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Name {
}
