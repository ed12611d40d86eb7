/*
 * Retained at runtime so ScriptProgressor can read each method's estimate reflectively.
 */
package ScriptEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TimeEstimation
{
    long Value();
}
