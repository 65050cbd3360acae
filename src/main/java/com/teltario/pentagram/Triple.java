/*
 * Immutable subject-property-object statement with a kind tag and an optional context, convertible
 * to and from JSON. The constructors intern the subject and property, which is what lets equals
 * compare them with ==; type and context take no part in equality or hashing.
 */
package com.teltario.pentagram;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Triple {
	
	public final String subject;
	public final String property;
	public final Object object;
	public final Type type;
	public final String context;
	
	public static enum Type {
		CLASS, RESOURCE, DATATYPE
	}
	
    /**
     * A null subject or property fails inside intern, and a null object is rejected explicitly.
     * Non-string objects such as Integer or Boolean are kept as given.
     */
    public Triple(String subject, String property, Object object, Type type, String context) {
        
    	this.subject = subject.intern();
        this.property = property.intern();
        
        if (object == null) {
            throw new RuntimeException("Object cannot be null");
        } else if (object instanceof String) {
        	this.object = ((String)object).intern();
        } else {
        	this.object = object;
        }
        
        this.type = type;
        this.context = context;
	}

    public Triple(String subject, String property, Object object, Type type) {
        this(subject, property, object, type, null);
	}

    /**
     * Builds a CLASS triple with the property "a": Triple("x", "Person") gives (x, a, Person) with
     * no context.
     */
    public Triple(String subject, String object, String context) {
             this(subject, "a", object, Type.CLASS, context);
	}

    public Triple(String subject, String object) {
        	this(subject, object, null);
	}
	
    /**
     * The copy keeps property, object and type, but its context becomes null, because the
     * four-argument constructor is used; withObject below does the same.
     */
    public Triple withSubject(String subject) {
        return new Triple(subject, property, object, type);
    }
    
    public Triple withObject(String object) {
        return new Triple(this.subject, property, object, type);
    }
	
	/**
	 * "type" must be a Type constant name. For DATATYPE, "datatype" is a class name such as
	 * java.lang.Long that selects the getter, while Date, Float, Short and unknown classes throw.
	 * Other kinds read the object as a string, and JSON or class-lookup errors are wrapped in
	 * RuntimeException.
	 */
	public Triple(JSONObject jobj) {
		try {
			this.subject = jobj.getString("subject").intern();
			this.property = jobj.getString("property").intern();
			this.type = Type.valueOf(jobj.getString("type"));
            if(type == Type.DATATYPE) {
                Class datatype = Class.forName(jobj.getString("datatype"));
                if(datatype == String.class) {
                    this.object = jobj.getString("object");
                } else if(datatype == Boolean.class) {
                    this.object = jobj.getBoolean("object");
                } else if(datatype == Date.class) {
                    throw new RuntimeException("Java date is not supported; consider using long. " + datatype);
                } else if(datatype == Integer.class) {
                    this.object = jobj.getInt("object");
                } else if(datatype == Long.class) {
                    this.object = jobj.getLong("object");
                } else if(datatype == Float.class) {
                    throw new RuntimeException("Java float is not supported yet; consider using double. " + datatype);
                } else if(datatype == Double.class) {
                    this.object = jobj.getDouble("object");
                } else if(datatype == Short.class) {
                    throw new RuntimeException("Java short is not supported yet; consider using double. " + datatype);
                } else {
                    throw new RuntimeException("Unsupported datatype: " + datatype);
                }
            } else {
                this.object = jobj.getString("object");
            }
			// When "context" is absent, the context becomes null.
			this.context = jobj.optString("context", null);
		} catch (JSONException ex) {
			throw new RuntimeException("json parsing error", ex);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("object's java class not found", ex);
        }
	}
		
	/**
	 * Mirrors the JSON constructor, and the context key is left out when the context is null.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("subject", subject);
			json.put("property", property);
			json.put("object", object);
			json.put("type", type.name());
			if (context != null)
			    json.put("context", context);
            // The datatype is the object's runtime class name, e.g. a Long gives java.lang.Long,
            // which the constructor maps back to getLong.
            if(type == Type.DATATYPE)
                json.put("datatype", object.getClass().getName());
		} catch (JSONException ex) {
			throw new RuntimeException("json processing error", ex);
		}
	
		return json;
	}
	
	public int hashCode() {
	    // Computes ((h(subject) + 427) * 61 + h(property)) * 61 + h(object.toString()), so Integer
	    // 5 and String "5" hash alike even though equals tells them apart.
	    return (((this.subject!=null ? this.subject.hashCode() : 0) + 427) *61 + (this.property!=null ? this.property.hashCode() : 0))*61 + (this.object!=null ? this.object.toString().hashCode() : 0);
	}
	
	public boolean equals(Object obj) {
		boolean equal = false;
        if( obj == null ) {
            equal = false;
        } else if( getClass() == obj.getClass() ) {
        	final Triple other = (Triple) obj;
    		equal = 
    			(this.subject==null ? other.subject==null : this.subject == other.subject)
    			&& (this.property==null ? other.property==null : this.property == other.property)
    			&& (this.object==other.object || (this.object!=null && this.object.equals(other.object)))
    			;
        }
        return equal;
	}

    /**
     * Includes the object's runtime class, e.g. object=5-class java.lang.Integer, and leaves out
     * the context.
     */
    public String toString() {
        return "Triple{" +
                "subject=" + subject +
                ", property=" + property +
                ", object=" + object + "-" + object.getClass() +
                ", type=" + type +
                '}';
    }
}
