/*
 * Pairs a trigger condition with a callback that receives the matching result rows.
 */
package com.teltario.pentagram;

import java.util.List;
import java.util.Map;

public interface Listener<Q extends Condition> {

    void deliver(List<Map<String, Object>> results);

    Q getQuery();
}
