/*
 * Stores and queries RDF triples in a Sesame native store on disk, converting between the
 * program's Triple objects and Sesame Statements and Values in both directions. Reads go through
 * internalQuery: it expands a SparqlQuery into groundings, evaluates each with a prepared
 * TupleQuery that is cached on the query object, and collects one name-to-Value map per result
 * row, which query then turns into plain Java values. Writes go through update: it first runs any
 * raw SPARQL commands, then in one transaction it gathers the triples to delete, drops those that
 * are also being added, applies the rest, and reports superclass or superproperty statements as
 * extra additions. massUpdate compares current query results against new values for each subject
 * and feeds the resulting Updates through update one at a time. Every operation shares the single
 * connection and value factory set up by the constructor, and rollbackIfActive ends any
 * transaction a failure left open so the next begin can succeed.
 */
package com.teltario.pentagram.sparql.sesame;

import com.teltario.pentagram.KB;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlGrounding;
import com.teltario.pentagram.sparql.SparqlQuery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.Binding;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.UnsupportedQueryLanguageException;
import org.openrdf.query.UpdateExecutionException;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.helpers.StatementPatternCollector;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.QueryParserUtil;
import org.openrdf.query.parser.sparql.SPARQLUtil;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.turtle.TurtleWriter;
import org.openrdf.sail.nativerdf.NativeStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SesameKB implements KB<SparqlQuery> {
    /**
     * Maps the local name of a literal's datatype to a Java kind; xsd:int has local name "int",
     * which uppercases to INT, while xsd:integer has local name "integer", which matches no
     * constant and is read as a string by the callers.
     */
    private static enum JavaType {
        LONG, SHORT, INT, STRING, BOOLEAN, DOUBLE, FLOAT;

        /**
         * Returns null instead of throwing when the name matches no constant, so callers can fall
         * back to STRING; the Locale.ROOT upper-casing keeps the match independent of the default
         * locale.
         */
        public static JavaType from( String s ) {
            JavaType type = null;
            try {
                type = valueOf( s.toUpperCase( Locale.ROOT ) );
            } catch ( IllegalArgumentException e ) {
                // ignore
            }
            return type;
        }
    }

    private static Logger logger = LoggerFactory.getLogger( SesameKB.class );

    /**
     * When true, defaultProcessException logs instead of throwing, so the failing method falls
     * through to its default result, such as false, an empty collection or a partly filled one.
     */
    private final boolean       hideExceptions;
    private Repository          repo;
    /**
     * True only when the constructor found the repository uninitialized and initialized it itself.
     */
    public final boolean        firstTime;

    /**
     * One connection shared by every method; getQueryResult replaces it if it finds it closed.
     */
    private RepositoryConnection con;
    /**
     * Taken from the repository in the constructor and used to build every URI, literal and
     * statement handed to the store.
     */
    private ValueFactory        vf;

    /**
     * Builds a Statement from a Triple: a CLASS triple becomes subject rdf:type object, while
     * RESOURCE and DATATYPE triples use the property as predicate and getValue for the object. A
     * null context gives a statement with no named graph, and any other triple type throws.
     */
    private Statement tripleToStatemsnt( Triple triple ) {
        URI subject = vf.createURI( triple.subject );
        URI context;
        if ( triple.context == null ) {
            context = null;
        } else {
            context = vf.createURI( triple.context );
        }

        Statement ret;

        switch ( triple.type ) {
            case CLASS:
                // The object's toString is used as the class URI, so the object need not be a
                // String here.
                ret = vf.createStatement( subject, RDF.TYPE, vf.createURI( triple.object.toString() ), context );
                break;
            case RESOURCE:
            case DATATYPE:
                ret = vf.createStatement( subject, vf.createURI( triple.property ),
                        getValue( triple.object, triple.type, vf ), context );
                break;
            default:
                throw new RuntimeException( "Unsupported triple type: " + triple.type );
        }

        return ret;
    }

    /**
     * Static, so it can build values without an instance. CLASS and RESOURCE objects must be
     * Strings and become URIs; DATATYPE objects become typed literals chosen by their exact
     * runtime class.
     */
    public static Value getValue( Object object, Triple.Type type, ValueFactory vf ) {
        Value ret;

        switch ( type ) {
            case CLASS:
            case RESOURCE:
                ret = vf.createURI( (String)object );
                break;
            case DATATYPE:
                // The comparisons below are on exact class equality, so a subclass of one of these
                // types does not match its parent and reaches the exception branch.
                Class datatype = object.getClass();
                Literal literal;
                if ( datatype == String.class ) {
                    literal = vf.createLiteral( (String)object );
                } else if ( datatype == Boolean.class ) {
                    literal = vf.createLiteral( (Boolean)object );
                } else if ( datatype == Date.class ) {
                    literal = vf.createLiteral( (Date)object );
                } else if ( datatype == Integer.class ) {
                    literal = vf.createLiteral( (Integer)object );
                } else if ( datatype == Long.class ) {
                    literal = vf.createLiteral( (Long)object );
                } else if ( datatype == Float.class ) {
                    literal = vf.createLiteral( (Float)object );
                } else if ( datatype == Double.class ) {
                    literal = vf.createLiteral( (Double)object );
                } else if ( datatype == Short.class ) {
                    literal = vf.createLiteral( (Short)object );
                } else {
                    // For example, a Byte or BigDecimal object ends here.
                    throw new RuntimeException( "Unsupported datatype: " + datatype );
                }
                ret = literal;
                break;
            default:
                throw new RuntimeException( "Unsupported triple type: " + type );
        }

        return ret;
    }

    /**
     * Reverses getValue for literals by picking the Java type from the datatype's local name, so
     * "5"^^xsd:int yields Integer 5. Untyped literals and unrecognised datatypes, such as
     * xsd:dateTime, come back as their lexical string, so a Date stored through getValue is not
     * returned as a Date.
     */
    private Object getLiteralValue( Literal literal ) {
        Object o;
        URI datatype = literal.getDatatype();

        JavaType type = null;
        if ( datatype != null ) {
            type = JavaType.from( datatype.getLocalName() );
        }
        // defaults to string
        if ( type == null ) {
            type = JavaType.STRING;
        }

        switch ( type ) {
            case BOOLEAN:
                // Each accessor parses the literal's lexical form, so a malformed value such as
                // "abc"^^xsd:int throws a runtime exception here.
                o = literal.booleanValue();
                break;
            case DOUBLE:
                o = literal.doubleValue();
                break;
            case FLOAT:
                o = literal.floatValue();
                break;
            case INT:
                o = literal.intValue();
                break;
            case LONG:
                o = literal.longValue();
                break;
            case SHORT:
                o = literal.shortValue();
                break;
            case STRING:
                o = literal.stringValue();
                break;
            // Every constant has a case, so this branch only fires if a constant is added without
            // one.
            default:
                throw new RuntimeException( "unidentified type : " + literal );
        }

        return o;
    }

    /**
     * Converts a stored statement back to a Triple: rdf:type becomes a class triple, a URI object
     * becomes RESOURCE, and any other object is read as a literal and decoded the same way as
     * getLiteralValue. The statement's context is not carried into the Triple.
     */
    private Triple statementToTriple( Statement statement ) {
        Triple triple;

        if ( statement.getPredicate().equals( RDF.TYPE ) ) {
            triple = new Triple( statement.getSubject().stringValue(), statement.getObject().stringValue() );
        } else {
            if ( statement.getObject() instanceof URI ) {
                triple = new Triple( statement.getSubject().stringValue(), statement.getPredicate().stringValue(),
                        statement.getObject().stringValue(), Triple.Type.RESOURCE );
            } else {
                Literal literal = (Literal)statement.getObject();
                Object o;
                URI datatype = literal.getDatatype();

                JavaType type = null;
                if ( datatype != null ) {
                    type = JavaType.from( datatype.getLocalName() );
                }
                // defaults to string
                if ( type == null ) {
                    type = JavaType.STRING;
                }

                switch ( type ) {
                    case BOOLEAN:
                        o = literal.booleanValue();
                        break;
                    case DOUBLE:
                        o = literal.doubleValue();
                        break;
                    case FLOAT:
                        o = literal.floatValue();
                        break;
                    case INT:
                        o = literal.intValue();
                        break;
                    case LONG:
                        o = literal.longValue();
                        break;
                    case SHORT:
                        o = literal.shortValue();
                        break;
                    case STRING:
                        o = literal.stringValue();
                        break;
                    default:
                        throw new RuntimeException( "unidentified type : " + literal );
                }

                triple = new Triple( statement.getSubject().stringValue(), statement.getPredicate().stringValue(), o,
                        Triple.Type.DATATYPE );
            }
        }

        return triple;
    }

    /**
     * With hideExceptions false this wraps and throws, ending the caller; with it true this only
     * logs, and the caller carries on after its catch block.
     */
    private void defaultProcessException( Exception ex ) {
        if ( !hideExceptions ) {
            throw new RuntimeException( "don't know how to handle yet!", ex );
        } else {
            logger.error( "don't know how to handle yet!", ex );
        }
    }

    /**
     * Opens or creates the native store in kbPath with the index orders given in the spec string.
     * Repository errors here always become RuntimeExceptions, whatever hideExceptions says, since
     * there is no usable connection without them.
     */
    public SesameKB( File kbPath, boolean hideExceptions ) {
        this.hideExceptions = hideExceptions;

        NativeStore store = new NativeStore( kbPath, "spoc,posc,opsc" );
        store.setValueCacheSize( 512 );
        store.setValueIDCacheSize( 512 );
        repo = new SailRepository( store );
        try {
            // firstTime is final, so both branches must assign it before anything in the try can
            // throw past them.
            if ( !repo.isInitialized() ) {
                firstTime = true;
                repo.initialize();
            } else {
                firstTime = false;
            }
            // This connection and value factory are reused for the whole life of the object, until
            // shutdown.
            con = repo.getConnection();
            vf = repo.getValueFactory();
        } catch ( RepositoryException re ) {
            throw new RuntimeException( re );
        }
    }

    /**
     * Parses the stream in the given format and adds its statements to the named graph whose URI
     * is the base URI. Parse and IO errors reach the caller; repository errors go through
     * defaultProcessException.
     */
    public void loadSchema( InputStream schema, String baseURI, RDFFormat format ) throws IOException,
    RDFParseException {
        try {
            con.add( schema, baseURI, format, vf.createURI( baseURI ) );
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        }
    }

    /**
     * Evaluates a SPARQL ASK query. A false result means either no match or a failure that was
     * hidden by hideExceptions, because each catch falls through to the final return.
     */
    public boolean rawQuery( String sparql ) {
        BooleanQuery q;
        try {
            q = con.prepareBooleanQuery( QueryLanguage.SPARQL, sparql );
            return q.evaluate();
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        } catch ( MalformedQueryException ex ) {
            // The failing query text is printed to standard output before the exception is
            // handled.
            System.out.println( "failed query : " + sparql );
            defaultProcessException( ex );
        } catch ( QueryEvaluationException ex ) {
            defaultProcessException( ex );
        }
        return false;
    }

    @Override
    public List<Map<String, Object>> query( SparqlQuery query, List<Triple> groundings ) {
        LinkedHashSet<Map<String, Value>> internals = internalQuery( query, groundings );
        LinkedHashSet<Map<String, Object>> ret = new LinkedHashSet<Map<String, Object>>();
        for ( Map<String, Value> internal : internals ) {
            Map<String, Object> map = new HashMap<String, Object>();
            for ( Map.Entry<String, Value> entry : internal.entrySet() ) {
                try {
                    if ( entry.getValue() instanceof URI ) {
                        map.put( entry.getKey(), ( (URI)entry.getValue() ).stringValue() );
                    } else if ( entry.getValue() instanceof Literal ) {
                        map.put( entry.getKey(), getLiteralValue( (Literal)entry.getValue() ) );
                    }
                } catch ( RuntimeException re ) {
                    // When hiding, the failed conversion is logged and only that key is missing
                    // from the row; the rest of the row is still added.
                    if ( !hideExceptions ) {
                        throw re;
                    } else {
                        defaultProcessException( re );
                    }
                }
            }
            ret.add( map );
        }
        return new ArrayList<Map<String, Object>>( ret );
    }

    /**
     * The prepared query is cached on the SparqlQuery object; once cached, grounded.sparql is no
     * longer read and only grounded.bindings change from call to call. The method is synchronized
     * because the cached query's bindings are set, used for evaluation and cleared as one step.
     */
    private synchronized TupleQueryResult getQueryResult( SparqlQuery query, SparqlGrounding grounded ) throws QueryEvaluationException, RepositoryException, MalformedQueryException {
        TupleQuery q = query.getTupleQuery();
        boolean reuse = true;
        if ( q == null ) {
            q = con.prepareTupleQuery( QueryLanguage.SPARQL, grounded.sparql );
            query.setTupleQuery( q );
            // The last element of a fresh stack trace is the bottom frame of the current thread,
            // which is what gets logged at trace level.
            StackTraceElement[] traces = new RuntimeException().getStackTrace();
            logger.trace( "first use of query: " + traces[traces.length - 1] );
            reuse = false;
        }
        for ( Map.Entry<String, Value> binding : grounded.bindings.entrySet() ) {
            q.setBinding( binding.getKey(), binding.getValue() );
        }
        TupleQueryResult result;
        try {
            // reopen the connection if it has been closed
            if ( !con.isOpen() ) {
                con = repo.getConnection();
            }
            result = q.evaluate();
        } catch ( IllegalStateException e ) {
            if ( !reuse ) {
                throw e;
            } else {
                logger.error( "stale connection; retry with new query", e );
                query.setTupleQuery( null );
                return getQueryResult( query, grounded );
            }
        } finally {
            // the prepared query is cached, so the per-call bindings are cleared
            q.clearBindings();
        }
        return result;
    }

    /**
     * For each grounding that has SPARQL, it evaluates the query and adds one map per result row.
     * A grounding without SPARQL but with bindings is already fully known and is added as a row
     * as-is, while one with neither adds nothing. Failures are handled per grounding, so when they
     * are hidden the other groundings still contribute, and identical rows from different
     * groundings appear once.
     */
    public LinkedHashSet<Map<String, Value>> internalQuery( SparqlQuery query, List<Triple> groundings ) {
        LinkedHashSet<Map<String, Value>> set = new LinkedHashSet<Map<String, Value>>();
        for ( SparqlGrounding grounded : query.getKnownBindings( groundings, vf ) ) {
            if ( grounded.sparql != null ) {
                try {
                    TupleQueryResult result = getQueryResult( query, grounded );
                    while ( result.hasNext() ) {
                        @SuppressWarnings ( "unchecked" )
                        Iterator<Binding> bindings = result.next().iterator();
                        Map<String, Value> map = new HashMap<String, Value>();
                        while ( bindings.hasNext() ) {
                            Binding binding = bindings.next();
                            map.put( binding.getName(), binding.getValue() );
                        }
                        set.add( map );
                    }
                    // The result is closed only after all of its rows have been read.
                    result.close();
                } catch ( RepositoryException ex ) {
                    defaultProcessException( ex );
                } catch ( MalformedQueryException ex ) {
                    defaultProcessException( ex );
                    // This line runs only when exceptions are hidden, since otherwise the call
                    // above throws first.
                    logger.error( "failed query : " + grounded.sparql );
                } catch ( QueryEvaluationException ex ) {
                    defaultProcessException( ex );
                }
            } else if ( !grounded.bindings.isEmpty() ) {
                // Copies the bindings so that later changes to the grounding's map do not alter
                // the stored row.
                set.add( new HashMap<String, Value>( grounded.bindings ) );
            }
        }
        return set;
    }

    /**
     * Builds an ASK query by hand. Plain and xsd:string literals are quoted. Other typed literals
     * are quoted with their datatype, so an int 5 becomes "5"^^xsd:int.
     */
    private boolean hasStatementQuick( Statement stmt ) {
        StringBuilder sparql = new StringBuilder( "ASK { " );
        // Subject and predicate are written as URIs in angle brackets.
        sparql.append( "<" ).append( stmt.getSubject().stringValue() ).append( "> <" )
        .append( stmt.getPredicate().stringValue() ).append( "> " );
        String object;
        if ( stmt.getObject() instanceof Literal ) {
            Literal literal = (Literal)stmt.getObject();
            if ( literal.getDatatype() == null || literal.getDatatype().equals( XMLSchema.STRING ) ) {
                object = "\"" + SPARQLUtil.encodeString( literal.stringValue() ) + "\"";
            } else {
                object = "\"" + SPARQLUtil.encodeString( literal.stringValue() ) + "\"^^<"
                        + literal.getDatatype().stringValue() + ">";
            }
        } else {
            object = "<" + SPARQLUtil.encodeString( stmt.getObject().stringValue() ) + ">";
        }
        sparql.append( object ).append( " }" );
        // Goes through rawQuery, so a failed or malformed ASK is read as the statement being
        // absent.
        return rawQuery( sparql.toString() );
    }

    /**
     * Null arguments act as wildcards, and only explicit statements are matched because
     * includeInferred is false. Contexts are lost in the conversion to Triples.
     */
    private List<Triple> search( Resource subject, URI property, Value object ) throws RepositoryException {
        RepositoryResult<Statement> results = con.getStatements( subject, property, object, false );
        List<Triple> ret = new ArrayList<Triple>();
        while ( results.hasNext() ) {
            ret.add( statementToTriple( results.next() ) );
        }
        return ret;
    }

    @Override
    public synchronized Update update( Update update ) {
        for ( String command : update.commands ) {
            runSparqlUpdate( command );
        }

        LinkedHashSet<Triple> additions = new LinkedHashSet<Triple>();
        LinkedHashSet<Triple> deletions = new LinkedHashSet<Triple>();

        try {
            // begins a transaction
            con.begin();

            // Deleting a resource means collecting every explicit statement with it as subject or
            // as object.
            for ( String uri : update.resourcesToDelete ) {
                URI res = vf.createURI( uri );
                deletions.addAll( search( res, null, null ) );
                deletions.addAll( search( (Resource)null, null, res ) );
            }

            deletions.addAll( update.deletions );

            // A focus resource gets replace semantics: each added triple whose subject is the
            // focus queues every existing value of that predicate on the focus for deletion, and
            // one whose object is the focus queues every existing statement with that predicate
            // and the focus as object.
            if ( update.focus != null ) {
                // Here the focus is matched in the object position, and the next loop matches it
                // in the subject position.
                for ( String prop : update.propertiesToDeleteSubject ) {
                    deletions.addAll( search( (Resource)null, vf.createURI( prop ), vf.createURI( update.focus ) ) );
                }
                for ( String prop : update.propertiesToDeleteObject ) {
                    deletions.addAll( search( vf.createURI( update.focus ), vf.createURI( prop ), null ) );
                }
                for ( Triple triple : update.additions ) {
                    Statement stmt = tripleToStatemsnt( triple );
                    if ( triple.subject.equals( update.focus ) ) {
                        deletions.addAll( search( stmt.getSubject(), stmt.getPredicate(), null ) );
                    } else if ( triple.object.equals( update.focus ) ) {
                        deletions.addAll( search( (Resource)null, stmt.getPredicate(), stmt.getObject() ) );
                    }
                }
            }

            // getting rid of things which are both in deletion and additions!
            LinkedHashSet<Triple> overlapSet = new LinkedHashSet<Triple>( update.additions );
            // With focus F, an addition (F, p, A) and stored (F, p, A) and (F, p, B), deletions
            // holds both stored triples; the overlap is (F, p, A), so only (F, p, B) is removed
            // and (F, p, A) is left untouched rather than deleted and re-added.
            LinkedHashSet<Triple> tempAdditions = new LinkedHashSet<Triple>( update.additions );
            overlapSet.retainAll( deletions );
            if ( !overlapSet.isEmpty() ) {
                tempAdditions.removeAll( overlapSet );
                deletions.removeAll( overlapSet );
            }

            for ( Triple triple : deletions ) {
                Statement stmt = tripleToStatemsnt( triple );
                con.remove( stmt );
            }

            for ( Triple triple : tempAdditions ) {
                Statement stmt = tripleToStatemsnt( triple );
                // don't add the same statement twice
                if ( !con.hasStatement( stmt, false ) ) {
                    additions.add( triple );

                    // collect superclasses or superproperties to report inferred statements
                    List<Statement> checks = new ArrayList<Statement>();
                    // For a class triple the added class's rdfs:subClassOf statements are read,
                    // and for other triples the predicate's rdfs:subPropertyOf statements,
                    // including inferred ones.
                    if ( triple.type == Triple.Type.CLASS ) {
                        RepositoryResult<Statement> statements = con.getStatements( (Resource)stmt.getObject(),
                                RDFS.SUBCLASSOF, null, true );
                        while ( statements.hasNext() ) {
                            checks.add( statements.next() );
                        }
                    } else {
                        RepositoryResult<Statement> statements = con.getStatements( stmt.getPredicate(),
                                RDFS.SUBPROPERTYOF, null, true );
                        while ( statements.hasNext() ) {
                            checks.add( statements.next() );
                        }
                    }
                    for ( Statement check : checks ) {
                        if ( triple.type == Triple.Type.CLASS ) {
                            // The reported inferred statement is subject rdf:type superclass; it
                            // is reported only when the ASK query does not already find it.
                            Statement inferred = vf.createStatement( stmt.getSubject(), stmt.getPredicate(),
                                    (Resource)check.getObject() );
                            if ( !hasStatementQuick( inferred ) ) {
                                additions.add( new Triple( triple.subject, check.getObject().stringValue() ) );
                            }
                        } else {
                            // The reported inferred statement keeps the subject and object and
                            // uses the superproperty as predicate.
                            Statement inferred = vf.createStatement( stmt.getSubject(), (URI)check.getObject(),
                                    stmt.getObject() );
                            if ( !hasStatementQuick( inferred ) ) {
                                additions.add( new Triple( triple.subject, check.getObject().stringValue(),
                                        triple.object, triple.type ) );
                            }
                        }
                    }

                    // The statement is added only after its superclass or superproperty checks
                    // have run.
                    con.add( stmt );
                }
            }
            con.commit();
        } catch ( RepositoryException ex ) {
            // Rolls back first, so none of this call's removals or additions persist even when
            // defaultProcessException then throws.
            rollbackIfActive();
            defaultProcessException( ex );
        } catch ( ConcurrentModificationException ex ) {
            // TODO: not sure if this should be swallowed; I don't know the
            // cause yet
            logger.error( "not sure about the cause yet", ex );
        } finally {
            // After a successful commit no transaction is active and this does nothing; otherwise
            // it ends the transaction, including after the logged ConcurrentModificationException.
            rollbackIfActive();
        }

        // The caller's resourcesToDelete and listener settings are passed through unchanged.
        return new Update( new ArrayList<Triple>( additions ), new ArrayList<Triple>( deletions ),
                update.resourcesToDelete ).withListenersToBypass( update.listenersToBypass ).withListenersEnabled( update.listenersEnabled );
    }

    @Override
    public void shutdown() {
        try {
            logger.info( "shutting down Sesame" );
            con.close();
            logger.info( "connection closed" );
            repo.shutDown();
            logger.info( "Sesame shutdown complete" );
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        }
    }

    /**
     * Parses SPARQL and turns each statement pattern into a Triple, writing variables as "?name".
     * An rdf:type pattern becomes a class triple and any other pattern a RESOURCE triple. For "{
     * ?s a ?c . ?s ?p "x" }" the first pattern gives class triple ("?s", "?c"), while the second
     * has a constant literal object, leaves object null and gives no triple. Malformed queries
     * reach the caller.
     */
    public SparqlQuery createFromSparql( String sparql ) throws MalformedQueryException {

        List<Triple> triples = new ArrayList<Triple>();
        try {
            ParsedQuery pq = QueryParserUtil.parseQuery( QueryLanguage.SPARQL, sparql, null );
            pq.getTupleExpr().getAssuredBindingNames();
            StatementPatternCollector qmv = new StatementPatternCollector();

            // collect the statement patterns of the query
            pq.getTupleExpr().visit( qmv );

            // turn each statement pattern into a triple
            for ( StatementPattern sp : qmv.getStatementPatterns() ) {
                String subject;
                // A bound constant contributes its string value; an unbound variable contributes
                // its name prefixed with "?".
                if ( sp.getSubjectVar().hasValue() ) {
                    subject = sp.getSubjectVar().getValue().stringValue();
                } else {
                    subject = "?" + sp.getSubjectVar().getName();
                }
                String predicate;
                if ( sp.getPredicateVar().hasValue() ) {
                    predicate = sp.getPredicateVar().getValue().stringValue();
                } else {
                    predicate = "?" + sp.getPredicateVar().getName();
                }

                Value objectValue = sp.getObjectVar().getValue();
                String object = null;
                if ( objectValue != null ) {
                    if ( objectValue instanceof org.openrdf.model.URI ) {
                        object = objectValue.stringValue();
                    } else if ( objectValue instanceof Literal ) {
                        Literal literal = (Literal)objectValue;
                    }
                } else {
                    object = "?" + sp.getObjectVar().getName();
                }

                if ( object != null ) {
                    Triple triple;
                    if ( predicate.equals( RDF.TYPE.stringValue() ) ) {
                        triple = new Triple( subject, object );
                    } else {
                        triple = new Triple( subject, predicate, object, Triple.Type.RESOURCE );
                    }
                    triples.add( triple );
                }
            }
        } catch ( UnsupportedQueryLanguageException ex ) {
            defaultProcessException( ex );
        } 
        return new SparqlQuery( sparql, triples );
    }

    @Override
    public synchronized void rename( String oldId, String newId ) {
        String[] sparqls = new String[] {
                "DELETE { ?old ?prop ?obj} INSERT {?new ?prop ?obj} WHERE {?old ?prop ?obj}",
                "DELETE { ?subj ?prop ?old} INSERT {?subj ?prop ?new} WHERE {?subj ?prop ?old}" };

        Map<String, Value> bindings = new HashMap<String, Value>();
        bindings.put( "old", vf.createURI( oldId ) );
        bindings.put( "new", vf.createURI( newId ) );

        for ( String s : sparqls ) {
            runSparqlUpdate( s, bindings );
        }
    }

    @Override
    public synchronized void changeContext( String uri, String context ) {
        String[] sparqls;
        if ( context != null ) {
            sparqls = new String[] {
                    "DELETE {?uri ?prop ?obj} INSERT {GRAPH ?context {?uri ?prop ?obj}} WHERE {?uri ?prop ?obj}",
                    "DELETE {?subj ?prop ?uri} INSERT {GRAPH ?context {?subj ?prop ?uri }} WHERE {?subj ?prop ?uri}" };
        } else {
            sparqls = new String[] {
                    "DELETE {?uri ?prop ?obj} INSERT {?uri ?prop ?obj} WHERE {?uri ?prop ?obj}",
                    "DELETE {?subj ?prop ?uri} INSERT {?subj ?prop ?uri} WHERE {?subj ?prop ?uri}" };
        }

        Map<String, Value> bindings = new HashMap<String, Value>();
        bindings.put( "uri", vf.createURI( uri ) );
        // ?context appears only in the queries chosen for a non-null context, so it is bound only
        // then.
        if ( context != null ) {
            bindings.put( "context", vf.createURI( context ) );
        }

        for ( String sparql : sparqls ) {
            runSparqlUpdate( sparql, bindings );
        }
    }

    private synchronized void runSparqlUpdate( String sparql ) {
        runSparqlUpdate( sparql, Collections.<String, Value> emptyMap() );
    }

    /**
     * Runs one update in its own transaction, binding each map entry into the prepared update. The
     * finally block ends any transaction a failure left open, so the shared connection can begin
     * again on the next call.
     */
    private synchronized void runSparqlUpdate( String sparql, Map<String, Value> bindings ) {
        try {
            // begins a transaction
            con.begin();

            org.openrdf.query.Update update = con.prepareUpdate( QueryLanguage.SPARQL, sparql );
            for ( Map.Entry<String, Value> binding : bindings.entrySet() ) {
                update.setBinding( binding.getKey(), binding.getValue() );
            }
            update.execute();
            con.commit();
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        } catch ( MalformedQueryException ex ) {
            defaultProcessException( ex );
        } catch ( UpdateExecutionException ex ) {
            defaultProcessException( ex );
        } catch ( ConcurrentModificationException ex ) {
            // TODO: not sure if this should be swallowed; I don't know the
            // cause yet
            logger.error( "not sure about the cause yet", ex );
        } finally {
            rollbackIfActive();
        }
    }

    /**
     * Ends a transaction that a failure left open, so the shared connection can begin the next.
     */
    private void rollbackIfActive() {
        try {
            // The isActive check makes this a no-op after a successful commit.
            if ( con.isActive() ) {
                con.rollback();
            }
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        }
    }

    @Override
    public List<Update> massUpdate( SparqlQuery query, Map<String, List<Triple>> newValues ) {
        Map<String, List<Triple>> oldValues = new HashMap<String, List<Triple>>();

        long time = System.currentTimeMillis();

        // Null groundings are passed straight to the query's own grounding step.
        for ( Map<String, Value> map : internalQuery( query, null ) ) {
            // The subject key is the Value's toString, which for a URI is the URI string.
            String subject = map.get( "s" ).toString();
            List<Triple> values = oldValues.get( subject );
            if ( values == null ) {
                values = new ArrayList<Triple>();
                oldValues.put( subject, values );
            }
            if ( map.get( "o" ) != null ) {
                Triple old;
                if ( map.get( "p" ).equals( RDF.TYPE ) ) {
                    old = new Triple( subject, ( (URI)map.get( "o" ) ).stringValue() );
                } else if ( map.get( "o" ) instanceof URI ) {
                    old = new Triple( subject, map.get( "p" ).toString(), ( (URI)map.get( "o" ) ).stringValue(),
                            Triple.Type.RESOURCE );
                } else {
                    old = new Triple( subject, map.get( "p" ).toString(), getLiteralValue( (Literal)map.get( "o" ) ),
                            Triple.Type.DATATYPE );
                }
                values.add( old );
            } else {
                // The subject already has an entry, possibly empty, so if newValues lacks it the
                // subject is still deleted as a resource.
                logger.error( "problem: object should not be null for " + map );
            }
        }

        time = System.currentTimeMillis() - time;
        logger.info( "query time for mass update = " + time );

        Map<String, List<Triple>> onlyOld = new HashMap<String, List<Triple>>( oldValues );
        Map<String, List<Triple>> onlyNew = new HashMap<String, List<Triple>>( newValues );
        Set<String> overlappingKeys = new HashSet<String>( newValues.keySet() );
        Map<String, List<Triple>[]> overlap = new HashMap<String, List<Triple>[]>();

        // onlyOld keeps the subjects that are stored but not in newValues, onlyNew those in
        // newValues only, and overlappingKeys ends up holding the subjects found in both.
        for ( String id : newValues.keySet() ) {
            onlyOld.remove( id );
        }
        for ( String id : oldValues.keySet() ) {
            onlyNew.remove( id );
        }
        for ( String id : onlyNew.keySet() ) {
            overlappingKeys.remove( id );
        }
        for ( String id : overlappingKeys ) {
            // Java cannot create an array of a generic type directly, so a raw List array is used
            // and filled as old, then new.
            List<Triple>[] pair = new List[2];
            pair[0] = oldValues.get( id );
            pair[1] = newValues.get( id );
            overlap.put( id, pair );
        }

        logger.debug( "only old = " + onlyOld );

        Map<String, List<Triple>[]> modifications = new HashMap<String, List<Triple>[]>();
        for ( Map.Entry<String, List<Triple>[]> entry : overlap.entrySet() ) {
            List<Triple> onlyOldTriples = new ArrayList<Triple>( entry.getValue()[0] );
            List<Triple> onlyNewTriples = new ArrayList<Triple>( entry.getValue()[1] );
            // Each side keeps only the triples missing from the other, compared by equality;
            // subjects where neither side changed get no Update.
            onlyOldTriples.removeAll( onlyNewTriples );
            onlyNewTriples.removeAll( entry.getValue()[0] );
            if ( !onlyOldTriples.isEmpty() || !onlyNewTriples.isEmpty() ) {
                // The stored pair is new-only then old-only, the reverse of the overlap pairs,
                // because the Update constructor below takes additions first and deletions second.
                modifications.put( entry.getKey(), new List[] { onlyNewTriples, onlyOldTriples } );
            }
        }

        List<Update> updates = new ArrayList<Update>();
        for ( Map.Entry<String, List<Triple>> entry : onlyOld.entrySet() ) {
            updates.add( new Update( Collections.<Triple> emptyList(), Collections.<Triple> emptyList(), Collections
                    .singletonList( entry.getKey() ) ) );
        }
        for ( Map.Entry<String, List<Triple>[]> entry : modifications.entrySet() ) {
            updates.add( new Update( entry.getValue()[0], entry.getValue()[1] ) );
        }
        for ( Map.Entry<String, List<Triple>> entry : onlyNew.entrySet() ) {
            // New subjects get an overwrite Update, whose contents are decided by the Update
            // class.
            updates.add( Update.createOverwrite( entry.getValue(), entry.getKey() ) );
        }

        time = System.currentTimeMillis();
        List<Update> results = new ArrayList<Update>();
        for ( Update update : updates ) {
            results.add( update( update ) );
        }
        time = System.currentTimeMillis() - time;
        logger.info( "write time for mass update = " + time );
        return results;
    }

    @Override
    public Collection<String> getTypes( String id ) {
        HashSet<String> ret = new HashSet<String>();

        RepositoryResult<Statement> results;
        try {
            results = con.getStatements( vf.createURI( id ), RDF.TYPE, null, true );
            while ( results.hasNext() ) {
                ret.add( results.next().getObject().stringValue() );
            }
        } catch ( RepositoryException ex ) {
            defaultProcessException( ex );
        }

        return ret;
    }

    /**
     * Writes every explicit statement as Turtle, gzipped when zip is true; contexts are not
     * written because Turtle has no graphs. Each namespace array supplies the namespace name at
     * index 0 and its prefix at index 1.
     */
    public void dump( String filename, List<String[]> namespaces, boolean zip ) throws RepositoryException,
    IOException, RDFHandlerException {
        OutputStream os = new FileOutputStream( filename );
        if ( zip ) {
            os = new GZIPOutputStream( os );
        }
        TurtleWriter writer = new TurtleWriter( new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) ) );

        writer.startRDF();

        for ( String[] namespace : namespaces ) {
            writer.handleNamespace( namespace[1], namespace[0] );
        }

        // The rdf, rdfs and xsd prefixes are registered after the caller's prefixes.
        writer.handleNamespace( "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#" );
        writer.handleNamespace( "rdfs", "http://www.w3.org/2000/01/rdf-schema#" );
        writer.handleNamespace( "xsd", "http://www.w3.org/2001/XMLSchema#" );

        RepositoryResult<Statement> rr = con.getStatements( (Resource)null, (URI)null, (Value)null, false );

        while ( rr.hasNext() ) {
            writer.handleStatement( rr.next() );
        }
        rr.close();

        os.flush();
        writer.endRDF();
        // Closing the outer stream after endRDF finishes the gzip data when zipping and releases
        // the file.
        os.close();
    }
}
