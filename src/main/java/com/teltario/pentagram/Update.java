/*
 * Models one change set as an immutable value: triples to add and remove, whole resources to
 * delete, property lists tied to a focus subject, renames, listener settings and commands. The
 * public constructors and static factories each fill in defaults and hand off, step by step, to
 * one private constructor, which copies the inputs and turns null collections into empty ones
 * before deriving modifiedIds from the triples. The with methods build a fresh Update from this
 * one's fields with a single value replaced. toJsonString and the String constructor convert to
 * and from a JSON object with snake_case keys, and wrap any JSONException in a RuntimeException.
 */
package com.teltario.pentagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    
    /**
     * Triples to add and remove. These are never null after construction, because the private
     * constructor substitutes empty lists and the JSON constructor always builds lists.
     */
    public final List<Triple> additions;
    public final List<Triple> deletions;
    /**
     * Subject identifiers whose data is removed as a whole. createDelete fills only this list.
     */
    public final List<String> resourcesToDelete;
    
    /**
     * createDeleteProperties pairs these two lists with its subject, which it stores as focus.
     * They are serialized under properties_to_delete_subject and properties_to_delete_object.
     */
    public final List<String> propertiesToDeleteSubject;
    public final List<String> propertiesToDeleteObject;
    
    /**
     * Derived from additions and deletions by initModifiedIds, never passed in by callers.
     */
    public final List<String> modifiedIds;
    
    /**
     * Defaults to true through the shorter constructors and when the JSON key is absent.
     */
    public final boolean listenersEnabled;
    public final String focus;
    
    /**
     * The private constructor gives an empty map instead of null, but the JSON constructor stores
     * null when the renames key is absent, so readers must handle both cases.
     */
    public final Map<String, String> renames;
    
    /**
     * Set only through withListenersToBypass. The JSON form neither writes nor reads it, so a
     * round trip through JSON leaves it empty.
     */
    public final Set<? extends Listener> listenersToBypass;
    
    /** special commands */
    public final List<String> commands;
    
    
    /**
     * Each Java constructor ends up here. Each list is copied into a new unmodifiable list, so
     * later changes to the caller's lists do not reach this update. renames and listenersToBypass
     * are copied into a plain HashMap and HashSet, and commands is stored as passed.
     */
    private Update(final List<Triple> additions, 
              final List<Triple> deletions,
              final List<String> resourcesToDelete,
              final String focus,
              final List<String> propertiesToDeleteSubject,
              final List<String> propertiesToDeleteObject,
              final boolean listenersEnabled,
              final Map<String, String> renames,
              final Set<? extends Listener> listenersToBypass,
              final List<String> commands) {
        this.additions = additions == null ? Collections.emptyList() :
                              Collections.unmodifiableList(
                                        new ArrayList<Triple>(additions));
        this.deletions = deletions == null ? Collections.emptyList() :
                              Collections.unmodifiableList(
                                       new ArrayList<Triple>(deletions));
        this.resourcesToDelete = resourcesToDelete == null ? 
                Collections.emptyList() : 
                    Collections.unmodifiableList(
                            new ArrayList<String>(resourcesToDelete));
        // Must run after additions and deletions are assigned, because initModifiedIds iterates
        // those fields. If it ran earlier it would hit null.
        this.modifiedIds = initModifiedIds();
        this.listenersEnabled = listenersEnabled;
        this.focus = focus;
        this.propertiesToDeleteSubject = propertiesToDeleteSubject == null ? 
                Collections.emptyList() : 
                    Collections.unmodifiableList(
                            new ArrayList<String>(propertiesToDeleteSubject));
        this.propertiesToDeleteObject = propertiesToDeleteObject == null ? 
                Collections.emptyList() : 
                    Collections.unmodifiableList(
                            new ArrayList<String>(propertiesToDeleteObject));
        this.renames = renames == null ? Collections.emptyMap() : new HashMap<>(renames);
        this.listenersToBypass = listenersToBypass == null ? 
                Collections.emptySet() : new HashSet<>(listenersToBypass);
        this.commands = commands;
    }
    /**
     * Supplies an empty command list. The with methods build through here, so the updates they
     * return carry no commands.
     */
    private Update(final List<Triple> additions, final List<Triple> deletions,
            final List<String> resourcesToDelete, final String focus,
            final List<String> propertiesToDeleteSubject,
            final List<String> propertiesToDeleteObject,
            final boolean listenersEnabled, final Map<String, String> renames,
            final Set<? extends Listener> listenersToBypass) {
        this(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject,
                listenersEnabled, renames, listenersToBypass,
                Collections.emptyList());
    }
    
    /**
     * Adds an empty bypass set to the arguments.
     */
    public Update(final List<Triple> additions, final List<Triple> deletions,
                  final List<String> resourcesToDelete, final String focus,
                  final List<String> propertiesToDeleteSubject,
                  final List<String> propertiesToDeleteObject,
                  final boolean enableListeners,
                  final Map<String, String> renames) {
        this(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject,
                enableListeners, renames, Collections.emptySet());
    }
    /**
     * The null renames passed on becomes an empty map in the private constructor.
     */
    public Update(final List<Triple> additions, final List<Triple> deletions,
            final List<String> resourcesToDelete, final String focus,
            final List<String> propertiesToDeleteSubject,
            final List<String> propertiesToDeleteObject,
            final boolean enableListeners) {
        this(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject,
                enableListeners, null);
    }
    /**
     * Turns listeners on and leaves both property lists empty.
     */
    public Update(final List<Triple> additions, final List<Triple> deletions,
            final List<String> resourcesToDelete, final String focus) {
        this(additions, deletions, resourcesToDelete, focus,
                Collections.emptyList(), Collections.emptyList(), true);
    }
    /**
     * Leaves focus null.
     */
    public Update(final List<Triple> additions, final List<Triple> deletions,
            final List<String> resourcesToDelete) {
        this(additions, deletions, resourcesToDelete, null);
    }
    
    /**
     * Like withListenersEnabled and withFocus, this keeps this update's triples and lists.
     * modifiedIds is recomputed from the same triples, so it has the same members.
     */
    public Update withListenersToBypass(
            final Set<? extends Listener> listenersToBypass) {
        return new Update(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject, 
                listenersEnabled, renames, listenersToBypass);
    }
    
    public Update withListenersEnabled(final boolean listenersEnabled) {
        return new Update(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject, 
                listenersEnabled, renames, listenersToBypass);
    }
    
    public Update withFocus(final String focus) {
        return new Update(additions, deletions, resourcesToDelete, focus,
                propertiesToDeleteSubject, propertiesToDeleteObject,
                listenersEnabled, renames,
                listenersToBypass);
    }
    
    
    /** Creates an overwriting update from the given additions and focus,
     * with no deletions.
     * @param additions
     * @param focus
     * @return a new update object.
     */
    public static Update createOverwrite(final List<Triple> additions, 
            final String focus) {
        // Goes through the four-argument constructor, so listeners stay enabled and both property
        // lists are empty.
        return new Update(additions, Collections.emptyList(),
                Collections.emptyList(), focus);
    }
    
    /** Deletes any data associated with the provided subjects.
     * 
     * @param deletions
     * @return a new update object.
     */
    public static Update createDelete(final List<String> deletions) {
        // The given subjects become resourcesToDelete, and focus stays null.
        return new Update(Collections.emptyList(), Collections.emptyList(), 
                deletions);
    }
    
    /** Deletes the provided subject's properties,
     * as specified by the provided subject and object property lists.
     * @param subject
     * @param subjectProperties
     * @param objectProperties
     * @return a new update object.
     */
    public static Update createDeleteProperties(final String subject, 
            final List<String> subjectProperties, 
            final List<String> objectProperties) {
        // subject is stored as focus, and listeners are enabled.
        return new Update(Collections.<Triple>emptyList(), 
                Collections.<Triple>emptyList(), 
                Collections.<String>emptyList(), subject,
                subjectProperties, objectProperties, true);
    }
    
    public static Update createAdd(final List<Triple> additions) {
        // Leaves resourcesToDelete empty and focus null.
        return new Update(additions, Collections.emptyList(),
                Collections.emptyList());
    }
    
    /**
     * Gathers the subject of every triple in additions and then in deletions. Subjects of CLASS
     * triples go into a separate set that is subtracted at the end, so a subject with any CLASS
     * triple in either list is dropped even if it also has other triples. Example: additions (a,
     * non-class) and (b, CLASS) plus deletions (b, non-class) give ids {a, b} and removals {b}, so
     * the result is [a]. The list order follows HashSet iteration, not input order.
     */
    private List<String> initModifiedIds() {
        final HashSet<String> ids = new HashSet<>();
        final HashSet<String> removals = new HashSet<>();
        for (final Triple t: additions) {
            if (t.type == Triple.Type.CLASS) {
                removals.add(t.subject);
            } else {
                ids.add(t.subject);
            }
        }
        for (final Triple t: deletions) {
            if (t.type == Triple.Type.CLASS) {
                removals.add(t.subject);
            } else {
                ids.add(t.subject);
            }
        }
        // Subtracting only after both loops makes the result independent of the order of the
        // triples.
        ids.removeAll(removals);
        return Collections.unmodifiableList(new ArrayList<String>(ids));
    }

    /**
     * No resource deletions, no focus, and listeners enabled.
     */
    public Update(List<Triple> additions, List<Triple> deletions) {
        this(additions, deletions, Collections.emptyList());
    }
    
    
    @Override
    public String toString() {
        // Leaves out renames, listenersToBypass and commands.
        return "Update{" + "additions=" + additions + ", deletions=" +
                deletions + ", resourcesToDelete=" + resourcesToDelete + 
                ", propertiesToDeleteSubject=" + propertiesToDeleteSubject +
                ", propertiesToDeleteObject=" + propertiesToDeleteObject +
                ", modifiedIds=" + modifiedIds + ", listenersEnabled=" + 
                listenersEnabled + ", focus=" + focus + '}';
    }
    
    @Override
    public int hashCode() {
        // Seed 7 and multiplier 17 run over the same eight fields that equals compares, in the
        // same order, so equal updates hash alike. renames, listenersToBypass and commands take no
        // part.
        int hash = 7;
        hash = 17 * hash + (this.additions != null ? 
                this.additions.hashCode() : 0);
        hash = 17 * hash + (this.deletions != null ? 
                this.deletions.hashCode() : 0);
        hash = 17 * hash + (this.resourcesToDelete != null ? 
                this.resourcesToDelete.hashCode() : 0);
        hash = 17 * hash + (this.propertiesToDeleteSubject != null ? 
                this.propertiesToDeleteSubject.hashCode() : 0);
        hash = 17 * hash + (this.propertiesToDeleteObject != null ? 
                this.propertiesToDeleteObject.hashCode() : 0);
        hash = 17 * hash + (this.modifiedIds != null ? 
                this.modifiedIds.hashCode() : 0);
        hash = 17 * hash + (this.listenersEnabled ? 1 : 0);
        hash = 17 * hash + (this.focus != null ? this.focus.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof, so an instance of a subclass never
        // equals an Update.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Update other = (Update) obj;
        // Lists compare element by element and in order, so two updates holding the same triples
        // in a different order are unequal.
        if ((this.additions == other.additions || (this.additions != null && 
                this.additions.equals(other.additions))) &&
                (this.deletions == other.deletions || (this.deletions != null &&
                this.deletions.equals(other.deletions))) &&
                (this.resourcesToDelete == other.resourcesToDelete || 
                (this.resourcesToDelete != null && 
                    this.resourcesToDelete.equals(other.resourcesToDelete))) &&
                (this.propertiesToDeleteSubject == other.propertiesToDeleteSubject || (this.propertiesToDeleteSubject != null &&
                this.propertiesToDeleteSubject.equals(other.propertiesToDeleteSubject))) &&
                (this.propertiesToDeleteObject == other.propertiesToDeleteObject || (this.propertiesToDeleteObject != null &&
                this.propertiesToDeleteObject.equals(other.propertiesToDeleteObject))) &&
                (this.modifiedIds == other.modifiedIds || (this.modifiedIds != null &&
                this.modifiedIds.equals(other.modifiedIds))) &&
                (this.listenersEnabled == other.listenersEnabled) &&
                (this.focus == null ? other.focus == null : this.focus.equals(other.focus))) {
            return true;
        }
        return false;
    }

    
    /**
     * Each collection becomes a JSON array even when it is empty. focus is written only when it is
     * non-null, and renames only when it is non-null and non-empty; when those keys are absent,
     * the String constructor reads focus back as null and renames as null.
     */
    public String toJsonString() {
        final JSONObject ret = new JSONObject();
        try {
            final JSONArray addArray = new JSONArray();
            for (final Triple t: additions) {
                addArray.put(t.toJson());
            }
            
            final JSONArray delArray = new JSONArray();
            for (final Triple t: deletions) {
                delArray.put(t.toJson());
            }
            
            final JSONArray delResArray = new JSONArray();
            for (final String uri: resourcesToDelete) {
                delResArray.put(uri);
            }
            
            final JSONArray delPropArraySubj = new JSONArray();
            for (final String uri: propertiesToDeleteSubject) {
                delPropArraySubj.put(uri);
            }
            final JSONArray delPropArrayObj = new JSONArray();
            for (final String uri: propertiesToDeleteObject) {
                delPropArrayObj.put(uri);
            }
            
            final JSONArray commandArray = new JSONArray();
            // Commands are written as plain strings in list order.
            for (final String command: commands) {
                commandArray.put(command);
            }
            
            ret.put("additions", addArray);
            ret.put("deletions", delArray);
            ret.put("resources_to_delete", delResArray);
            ret.put("properties_to_delete_subject", delPropArraySubj);
            ret.put("properties_to_delete_object", delPropArrayObj);
            ret.put("commands", commandArray);
            // Written even when true, so the reader's default is rarely relied on.
            ret.put("listeners_enabled", listenersEnabled);
            if (focus != null) {
                ret.put("focus", focus);
            }
            if (renames != null && !renames.isEmpty()) {
                // Each rename key becomes a property of a nested object, with the target as its
                // string value.
                final JSONObject ren = new JSONObject(renames);
                ret.put("renames", ren);
            }
            
        } catch (JSONException ex) {
            //should never happen
            throw new RuntimeException("json processing error", ex);
        }
        return ret.toString();
    }
    
    
    /**
     * Parses the shape that toJsonString writes. A missing array gives an empty list, but an
     * element of the wrong type makes getJSONObject or getString throw. That error, like malformed
     * text, surfaces as a RuntimeException. Each final field is assigned on the success path, and
     * the catch always throws.
     */
    public Update(final String jsonString) {
        try {
            final JSONObject json = new JSONObject(jsonString);
            
            JSONArray ja;
            
            final List<Triple> addList = new ArrayList<>();
            ja = json.optJSONArray("additions");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    // Each array element must be an object, which Triple builds itself from.
                    addList.add(new Triple(ja.getJSONObject(i)));
                }
            }
            final List<Triple> delList = new ArrayList<>();
            ja = json.optJSONArray("deletions");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    delList.add(new Triple(ja.getJSONObject(i)));
                }
            }
            final List<String> cmdList = new ArrayList<>();
            ja = json.optJSONArray("commands");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    cmdList.add(ja.getString(i));
                }
            }
            final List<String> delResList = new ArrayList<>();
            ja = json.optJSONArray("resources_to_delete");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    delResList.add(ja.getString(i));
                }
            }
            final List<String> delPropSubjList = new ArrayList<>();
            ja = json.optJSONArray("properties_to_delete_subject");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    delPropSubjList.add(ja.getString(i));
                }
            }
            final List<String> delPropObjList = new ArrayList<>();
            ja = json.optJSONArray("properties_to_delete_object");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    delPropObjList.add(ja.getString(i));
                }
            }
            
            // Left null when the key is missing or is not an object. Otherwise each key maps to
            // its value read with getString, and the result is wrapped as unmodifiable.
            JSONObject ren = json.optJSONObject("renames");
            if (ren == null) {
                this.renames = null;
            } else {
                final Map<String, String> renameMap = new HashMap<>();
                final Iterator<String> iter = ren.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    renameMap.put(key, ren.getString(key));
                }
                this.renames = Collections.unmodifiableMap(renameMap);
            }
            
            // The default of true matches the one the shorter constructors use.
            this.listenersEnabled = json.optBoolean("listeners_enabled", true);
            // The null default keeps focus null when the key is missing.
            this.focus = json.optString("focus", null);
            this.additions = Collections.unmodifiableList(addList);
            this.deletions = Collections.unmodifiableList(delList);
            this.resourcesToDelete = Collections.unmodifiableList(delResList);
            this.commands = Collections.unmodifiableList(cmdList);
            // Runs after additions and deletions are set, for the same reason as in the private
            // constructor.
            this.modifiedIds = initModifiedIds();
            this.propertiesToDeleteSubject =
                    Collections.unmodifiableList(delPropSubjList);
            this.propertiesToDeleteObject = 
                    Collections.unmodifiableList(delPropObjList);
            // Never serialized, so a parsed update always starts with an empty set.
            this.listenersToBypass = Collections.emptySet();
        } catch (JSONException ex) {
            throw new RuntimeException("json processing error", ex);
        }
        
    }
    
    
}
