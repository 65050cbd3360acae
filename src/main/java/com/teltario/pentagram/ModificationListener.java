/*
 * Callback keyed by a type name, told of each modified id that has that type.
 */
package com.teltario.pentagram;

public abstract class ModificationListener {

    public final String type;

    protected ModificationListener(String type) {
        this.type = type;
    }

    public abstract void deliver(String id, Update update);

}
