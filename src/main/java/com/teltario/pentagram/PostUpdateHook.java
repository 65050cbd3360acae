/*
 * Callback given the applied update before any listeners are run.
 */
package com.teltario.pentagram;

public interface PostUpdateHook {
	void doPostUpdate(Update update);
}
