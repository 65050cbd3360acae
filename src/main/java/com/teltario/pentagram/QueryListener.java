/*
 * Receives each queued query's result rows along with the caller-supplied endpoint object.
 */
package com.teltario.pentagram;

import java.util.List;
import java.util.Map;

public interface QueryListener {
	void deliver(Object endpoint, List<Map<String, Object>> queryResult);
}
