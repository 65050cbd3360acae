/*
 * Storage back end that the service drives: it applies single and mass updates, renames ids, moves
 * resources between contexts, reports an id's types and answers condition queries.
 */
package com.teltario.pentagram;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface KB<Q extends Condition> {
	Update update(Update update);
	List<Update> massUpdate(Q query, Map<String, List<Triple>> newValues);
    void rename(String oldId, String newId);
    void changeContext(String subject, String newContext);

	Collection<String> getTypes(String id);
	List<Map<String, Object>> query(Q query, List<Triple> inputs);
	void shutdown();
}
