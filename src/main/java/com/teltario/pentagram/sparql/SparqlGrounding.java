/*
 * Pairs a SPARQL query string with a map from variable names to RDF values and gives the pair
 * value semantics, so two instances are equal and hash alike exactly when both the string and the
 * map are equal.
 */
package com.teltario.pentagram.sparql;

import java.util.Collections;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * Represents a grounded SPARQL query
 */
public class SparqlGrounding {
    public final String sparql;
    public final Map<String,Value> bindings;

    public SparqlGrounding(String sparql, Map<String, Value> bindings) {
        this.sparql = sparql;
        // The map is wrapped in a read-only view rather than copied, so writes through this field
        // fail, but later changes to the caller's map still show through and would change
        // hashCode.
        this.bindings = Collections.unmodifiableMap(bindings);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.sparql != null ? this.sparql.hashCode() : 0);
        hash = 29 * hash + (this.bindings != null ? this.bindings.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SparqlGrounding other = (SparqlGrounding) obj;
        if ((this.sparql == null) ? (other.sparql != null) : !this.sparql.equals(other.sparql)) {
            return false;
        }
        // The reference check short-circuits identical maps; otherwise the maps are compared entry
        // by entry.
        if (this.bindings != other.bindings && (this.bindings == null || !this.bindings.equals(other.bindings))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SparqlGrounding{" + "sparql=" + sparql + ", bindings=" + bindings + '}';
    }
}
