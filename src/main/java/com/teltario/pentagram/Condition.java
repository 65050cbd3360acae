/*
 * Declares the property names and type names that trigger a listener.
 */
package com.teltario.pentagram;

import java.util.List;

public interface Condition {
    public List<String> getTriggerProperties();
	public List<String> getTriggerTypes();
}
