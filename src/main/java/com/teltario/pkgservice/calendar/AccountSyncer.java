/*
 * Keeps the calendar account names stored in the knowledge base in step with the visible accounts
 * reported by the CalendarManager. hasChangedAfterUpdate reads both sides and compares the names.
 * Only when they differ does it delete every stored account resource and write the current names
 * back under freshly numbered URIs. Queries and updates go through the knowledge-base service held
 * by PkgService.INSTANCE, which must already be set when any method runs.
 */
package com.teltario.pkgservice.calendar;

import com.teltario.amax.acm.calendar.CalendarAccount;
import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.PkgService;
import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountSyncer {

    /**
     * Returns one row per stored calendar account, with its resource URI as account and its stored
     * name as name.
     */
    private static SparqlQuery accountQuery = new SparqlQuery(
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                    "SELECT ?account ?name WHERE { \n" +
                    "?account a echo:CalendarAccount . \n" +
                    "?account echo:hasName ?name" +
                    "}", null);

    private CalendarManager calendarManager;

    public AccountSyncer(CalendarManager calendarManager) {
        this.calendarManager = calendarManager;
    }

    public boolean hasChangedAfterUpdate() {
        Set<String> dbAccounts = getDBAccounts();
        Map<String, String> pkgAccounts = getPkgAccounts();
        boolean ret = hasChanged(dbAccounts, pkgAccounts);
        if (ret)
            updatePkgAccounts(dbAccounts, pkgAccounts);
        return ret;
    }

    /**
     * Sizes are compared first, then names. For example, db {a, b} against stored {a, c} has equal
     * size but leaves {b} after removal, so it reports a change. Working on a copy keeps removeAll
     * from altering the caller's set.
     */
    private boolean hasChanged(Set<String> dbAccounts, Map<String, String> pkgAccounts) {
        Logger.d(this, "db accounts = " + dbAccounts);
        Logger.d(this, "pkg accounts = " + pkgAccounts.values());
        boolean changed;
        Set<String> dbAccounts1 = new HashSet<String>(dbAccounts);
        if (dbAccounts1.size() != pkgAccounts.size())
            changed = true;
        else {
            dbAccounts1.removeAll(pkgAccounts.values());
            changed = !dbAccounts1.isEmpty();
        }
        Logger.d(this, "accounts changed? = " + changed);
        return changed;
    }

    /**
     * Hidden accounts are left out, so hiding an account counts as a change on the next
     * comparison.
     */
    private Set<String> getDBAccounts() {
        Set<String> ret = new HashSet<String>();
        for (CalendarAccount account: calendarManager.getAccounts()) {
            if (account.isVisible)
                ret.add(account.accountName);
        }
        return ret;
    }

    private Map<String, String> getPkgAccounts() {
        Map<String, String> ret = new HashMap<String, String>();
        List<Map<String, Object>> results = PkgService.INSTANCE.getKBService()
                .syncedQuery(accountQuery, null);
        for (Map<String, Object> result: results)
            ret.put((String) result.get("account"), (String) result.get("name"));
        return ret;
    }

    private void updatePkgAccounts(Collection<String> dbAccounts,
                                   Map<String, String> pkgAccounts) {
        // The wipe runs before the write so that the renumbered URIs, starting at account0, do not
        // mix with the old account triples.
        wipeOutPkgAccounts(pkgAccounts);
        writePkgAccounts(dbAccounts);
    }

    private void wipeOutPkgAccounts(Map<String, String> pkgAccounts) {
        Update update = Update.createDelete(new ArrayList<String>(pkgAccounts.keySet()));
        PkgService.INSTANCE.getKBService().acceptUpdate(update);
    }

    private void writePkgAccounts(Collection<String> accounts) {
        int id = 0;
        List<Triple> triples = new ArrayList<Triple>();
        for (String account: accounts) {
            String uri = "http://knowledge.example/pkg/resources#account" + id;
            id++;
            triples.add(new Triple(uri, "http://echo.teltario.com/pkg/schema#CalendarAccount"));
            triples.add(new Triple(uri, "http://echo.teltario.com/pkg/schema#hasName", account, Triple.Type.DATATYPE));
        }
        // No add update is sent when there are no visible accounts, so the store keeps no accounts
        // after the wipe.
        if (!triples.isEmpty()) {
            Update update = Update.createAdd(triples);
            PkgService.INSTANCE.getKBService().acceptUpdate(update);
        }
    }
}
