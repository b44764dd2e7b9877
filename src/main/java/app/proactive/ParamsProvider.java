/*
 * Single-method contract that supplies a raw, untyped Map of parameters.
 */
package app.proactive;

import java.util.Map;

public interface ParamsProvider {
    Map getParams();
}
