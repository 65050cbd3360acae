/*
 * Decides whether a batch of deleted triples matches a fixed set of condition patterns for one
 * focus resource, then lets subclasses apply further checks and receive the match. Each condition
 * is grounded by putting the focus id in place of its PLACEHOLDER string, and the grounded set
 * must be fully contained in the deletions.
 */
package com.teltario.pentagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeletionListener {
	public final List<Triple> conditions;
	
	public DeletionListener(List<Triple> conditions) {
		// The list is copied and wrapped, so later changes to the caller's list cannot alter the
		// conditions.
		this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
	}

	public final boolean match(List<Triple> deletions, String focus) {
		List<Triple> groundeds = new ArrayList<>();
		
		for(Triple t : conditions)
			groundeds.add(ground(t, focus));
		
		// containsAll relies on Triple.equals, which compares subject, property and object but
		// ignores type and context.
		boolean ret = deletions.containsAll(groundeds);
		
		if(ret)
			ret = additionalMatch(deletions, focus);
		
		return ret;
	}
	
    /**
     * Returns null when no PLACEHOLDER is replaced. For RESOURCE the subject is tried first, so
     * (PLACEHOLDER, p, PLACEHOLDER) with focus x becomes (x, p, PLACEHOLDER).
     */
    protected Triple ground(Triple triple, String focus) {
        Triple ret = null;

        // At most one PLACEHOLDER is replaced
        
        switch (triple.type) {
        	
            case RESOURCE:
                if (triple.subject.equals("PLACEHOLDER")) {
                    ret = triple.withSubject(focus);
                    break;
                } 
                
                if (triple.object.equals("PLACEHOLDER")) {
                    ret = triple.withObject(focus);
                }
                break;
                
            case CLASS:
            case DATATYPE:
                if (triple.subject.equals("PLACEHOLDER")) {
                	ret = triple.withSubject(focus);   
                }
                break;
        }

        return ret;
    }
	
	public abstract boolean additionalMatch(List<Triple> deletions, String focus);
	public abstract void deliver(String id, Update update);
}
