package com.teltario.pentagram.sparql;

import com.teltario.pentagram.Condition;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.sparql.sesame.SesameKB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.TupleQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an ungrounded SPARQL query.
 * A SPARQL query is ungrounded if some of its variables are not bounded to resources in the
 * knowledge base (instance values). Otherwise, it is a grounded (instance) SPARQL query.
 * Each ungrounded SPARQL query has its default grounding (represented by SparqlGrounding).
 */
public class SparqlQuery implements Condition {
    private static Logger logger = LoggerFactory.getLogger(SparqlQuery.class);
    /**
     * The SPARQL query string.
     */
    public final String sparql;
    /**
     * Substitutions for desugaring the sparql.
     */
    public final List<Triple> substitutions;
    /**
     * Properties that may trigger the change of the query result.
     */
    public final List<String> triggerProperties;
    /**
     * Types that may trigger the change of the query result.
     */
    public final List<String> triggerTypes;
    /**
     * Default grounding of the SPARQL query.
     * Note that defaultGrounding may not ground all ungrounded variables in the sparql string.
     */
    public final Binding defaultGrounding;
    /**
     * The query this one was derived from by binding, or null.
     */
    public final SparqlQuery parentQuery;

    /**
     * TupleQuery associated with this query; null until set.
     */
    private TupleQuery tupleQuery;

    /**
     * Substitutions are copied, so later changes to the caller's list have no effect. The trigger
     * lists are derived once from that copy.
     */
    private SparqlQuery(String sparql, List<Triple> substitutions, Binding defaultGrounding, SparqlQuery parentQuery) {
        this.sparql = sparql;
        this.substitutions = substitutions != null ?
            Collections.unmodifiableList(new ArrayList<Triple>(substitutions)) :
            Collections.<Triple>emptyList();
        List<String> tempTriggerProperties = new ArrayList<String>();
        List<String> tempTriggerTypes = new ArrayList<String>();
        for (Triple t: this.substitutions) {
            // A CLASS substitution contributes its object, the type, to the trigger types. Every
            // other substitution contributes its property.
            if (t.type == Triple.Type.CLASS) {
                tempTriggerTypes.add(t.object.toString());
            }
            else {
                tempTriggerProperties.add(t.property.toString());
            }
        }
        this.triggerProperties = Collections.unmodifiableList(tempTriggerProperties);
        this.triggerTypes = Collections.unmodifiableList(tempTriggerTypes);
        this.defaultGrounding = defaultGrounding;
        this.parentQuery = parentQuery;
    }

    public SparqlQuery(String sparql, List<Triple> substitutions) {
    	this(sparql, substitutions, new Binding(), null);
    }

    /**
     * The copy keeps the same query text and substitutions. The given binding becomes its default
     * grounding, and this query becomes its parent.
     */
    public SparqlQuery withBinding(Binding binding) {
    	// Performs the binding on a copy that keeps this query as its parent
    	SparqlQuery ret = new SparqlQuery(sparql, substitutions, binding, this);
    	// Shares the current TupleQuery. This also reassigns that same value to this query and
    	// every ancestor.
    	ret.setTupleQuery(tupleQuery);
    	return ret;
    }

    public SparqlQuery(String sparql) {
        this(sparql, null);
    }

    @Override
    public List<String> getTriggerProperties() {
        return triggerProperties;
    }

    @Override
    public List<String> getTriggerTypes() {
        return triggerTypes;
    }

    /**
     * Keys are used exactly as stored in the Binding. Each value is converted through its recorded
     * type.
     */
    private SparqlGrounding getDefaultGrounding(ValueFactory vf) {
    	HashMap<String,Value> map = new HashMap<String,Value>();
    	for (Entry<String,BindingValue> entry: defaultGrounding.entrySet()) {
    		map.put(entry.getKey(), SesameKB.getValue(entry.getValue().value, entry.getValue().type, vf));
    	}
        return new SparqlGrounding(sparql, map);
    }

    /**
     * Find known groundings (instantiations of ungrounded SPARQL query) given
     * some changed triples. If changedTriples is null or empty, return a list holding
     * only the default grounding.
     *
     * @param changedTriples ground hints
     * @param vf value factory for constructing new values
     * @return All known groundings of the query
     */
    public final List<SparqlGrounding> getKnownBindings(List<Triple> changedTriples, ValueFactory vf) {
        List<SparqlGrounding> ret;
        // With no hints, the only known grounding is the default one.
        if (changedTriples == null || changedTriples.isEmpty()) {
            ret = Collections.singletonList(getDefaultGrounding(vf));
        }
        else {
            // A set, so identical binding maps found from different substitution/triple pairs
            // count once, in discovery order.
            LinkedHashSet<Map<String,Value>> knownBindings =
                new LinkedHashSet<Map<String,Value>>();
            for (Triple substitution : substitutions) {
                for (Triple changedTriple: changedTriples) {
                    // A type match binds the substitution's subject variable to the changed
                    // triple's subject. Every subject here must be a non-empty String.
                    if (substitution.type == Triple.Type.CLASS && changedTriple.type == Triple.Type.CLASS &&
                            changedTriple.object.equals(substitution.object)) {
                        Map<String,Value> binding = new HashMap<String,Value>();
                        binding.put(
                                (String) substitution.subject,
                                SesameKB.getValue(changedTriple.subject, Triple.Type.RESOURCE, vf));
                        knownBindings.add(binding);
                    }
                    else if (substitution.property.equals(changedTriple.property)) {
                        Map<String,Value> binding = new HashMap<String,Value>();
                        if (((String) substitution.subject).charAt(0) == '?') {
                            binding.put(
                                    (String) substitution.subject,
                                    SesameKB.getValue(changedTriple.subject, Triple.Type.RESOURCE, vf));
                        }
                        // A non-String object, such as a literal, is never bound.
                        if (substitution.object instanceof String) {
                            String object = (String) substitution.object;
                            if (object.charAt(0) == '?') {
                                binding.put(
                                        object,
                                        SesameKB.getValue(changedTriple.object, changedTriple.type, vf));
                            }
                        }
                        // This may be an empty map when neither side is a variable. It still
                        // yields a grounding with no bindings.
                        knownBindings.add(binding);
                    }
                }
            }
            // Deduplicates again after the keys are rewritten.
            LinkedHashSet<SparqlGrounding> groundingSet = new LinkedHashSet<SparqlGrounding>();
            for (Map<String,Value> knownBinding : knownBindings) {
                String mySparql = sparql;
                Map<String,Value> map = new HashMap<String,Value>();
                // strip the leading '?' from variable names
                for (Entry<String,Value> entry: knownBinding.entrySet()) {
                	// For example, "?x" becomes "x"; a key of length 0 would throw here.
                	map.put(entry.getKey().substring(1), entry.getValue());
                }
                groundingSet.add(new SparqlGrounding(mySparql, map));
            }
            ret = new ArrayList<SparqlGrounding>(groundingSet);
        }
        return ret;
    }

    public TupleQuery getTupleQuery() {
        return tupleQuery;
    }

    /**
     * Propagates up the parent chain, so every query derived through withBinding shares one
     * TupleQuery.
     */
    public void setTupleQuery(TupleQuery tupleQuery) {
        this.tupleQuery = tupleQuery;
        if (parentQuery != null)
        	parentQuery.setTupleQuery(tupleQuery);
    }
    
    /**
     * Maps a variable name to a value together with its triple type.
     */
    public static class Binding extends HashMap<String, BindingValue> {
    	public void add(String variable, Object value, Triple.Type type) {
    		this.put(variable, new BindingValue(value, type));
    	}
    }
    
    public static class BindingValue {
    	Object value;
    	Triple.Type type;
    	public BindingValue(Object value, Triple.Type type) {
    		this.value = value;
    		this.type = type;
    	}
    }
    
}
