/*
 * Subscription that pairs a SPARQL query, built from query text and triple bindings, with a
 * broadcast action. When results for the query are delivered, they are sent as a broadcast whose
 * "feed" extra holds the rows as a JSON array. The listener's name serves as its string form.
 */
package com.teltario.pkgservice;

import android.content.Context;
import android.content.Intent;

import com.teltario.pentagram.Listener;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.util.List;
import java.util.Map;

public class PkgListener implements Listener<SparqlQuery> {

    public final String name;
    public final String callbackAction;
    public final SparqlQuery condition;
    public final Context context;

    private PkgListener(String name, String callbackAction, SparqlQuery condition, Context context) {
        this.name = name;
        this.callbackAction = callbackAction;
        this.condition = condition;
        this.context = context;
    }


    public PkgListener(String name, String callbackAction, String sparql, List<Triple> bindings, Context context) {
        this(name, callbackAction, new SparqlQuery(sparql, bindings), context);
    }

    /**
     * Each delivery sends one broadcast on callbackAction, even when the result list is empty, in
     * which case the feed is "[]".
     */
    @Override
    public void deliver(List<Map<String, Object>> results) {
        Intent intent = IntentType.createPushIntent(callbackAction, results);
        context.sendBroadcast(intent);
    }

    @Override
    public SparqlQuery getQuery() {
        return condition;
    }

    @Override
    public String toString() {
        return name;
    }

}
