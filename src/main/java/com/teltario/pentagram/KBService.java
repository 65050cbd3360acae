/*
 * Serializes access to a knowledge base through a bounded request deque drained by a single
 * consumer thread, then fans results out to registered listeners on fresh threads. Callers enqueue
 * updates, renames, mass updates and queries, or run updates directly; each kb call runs under
 * kbLock, and a new ExceptionReportingThread per request runs the matching modification, deletion
 * and condition listeners, or hands query rows to query listeners. syncedQuery blocks on a private
 * QueryLock that the built-in query listener fills and notifies. Queued requests are only
 * processed after start, and a scheduled task fires idle listeners once lastAccess is old enough
 * and nothing is queued.
 */
package com.teltario.pentagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KBService<Q extends Condition> {
	
	private static Logger logger = LoggerFactory.getLogger(KBService.class);
	/**
	 * Capacity 256: put and putFirst both block the caller while the deque is full; urgent
	 * requests go to the head and are taken next.
	 */
	private final LinkedBlockingDeque<Request> requestQueue;

	/**
	 * consumerLock guards consumer and schExe. kbLock wraps the queued kb calls, doUpdate and
	 * doMassUpdate, and shutdown; the queries and type lookups inside triggerListeners and
	 * unqueuedQuery call kb without it.
	 */
	private final Object consumerLock = new Object();
	private final Object kbLock = new Object();
	private ConsumerThread consumer;		

	private ScheduledThreadPoolExecutor schExe;
	/**
	 * Property name to condition listeners, and below it, type name to condition listeners; both
	 * are looked up from an update's added triples.
	 */
	private final Map<String, List<Listener<Q>>> propToListeners;
	private final Map<String, List<Listener<Q>>> typeToListeners;
    private final Map<String, List<ModificationListener>> modListeners;
    private final List<DeletionListener> delListeners;
	public final KB<Q> kb;
	
	private final List<QueryListener> queryListeners;
    private final List<IdleListener> idleListeners;
    private final List<CrashListener> crashListeners;
    
    /**
     * Ten times the current time lies far in the future, so the idle interval stays negative until
     * something resets it; start resets it before scheduling the idle task.
     */
    private long lastAccess = System.currentTimeMillis() * 10;

	/**
	 * Installed on the consumer and on every per-request thread; it forwards the throwable to each
	 * crash listener in registration order.
	 */
	private Thread.UncaughtExceptionHandler exceptionReporter = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			for(CrashListener crashListener : crashListeners)
				crashListener.handle(e);
		}
	};
	
	public KBService(final KB<Q> kb) {
        requestQueue = new LinkedBlockingDeque<>(256);
		propToListeners = new HashMap<>();
		typeToListeners = new HashMap<>();
		modListeners = new HashMap<>();
		delListeners = new ArrayList<>();
		queryListeners = new ArrayList<>();
        idleListeners = new ArrayList<>();
        crashListeners = new ArrayList<>();
		this.kb = kb;
		
        // Built-in listener that completes syncedQuery. Only QueryLock endpoints are handled; it
        // stores the rows and calls notifyAll while holding that lock's monitor, which notifyAll
        // requires.
        register(new QueryListener() {
			@Override
			public void deliver(Object endpoint, List<Map<String, Object>> queryResult) {
                if(endpoint instanceof QueryLock) {
                    synchronized (endpoint) {
                        QueryLock ql = (QueryLock) endpoint;
                        ql.queryResult = queryResult;
                        logger.trace("notifying");
                        endpoint.notifyAll();
                        lastAccess = System.currentTimeMillis();
                    }
                }
 			}
		});
	}
	
	//register helpers
    private <T> void putToMap(Map<String, List<T>> map, String key, T value) {
        // Creates the list the first time a key is seen.
        List<T> listeners = map.get(key);
        if(listeners == null) {
            listeners = new ArrayList<>();
            map.put(key, listeners);
        }
        listeners.add(value);
    }
	
    public void register(Listener<Q> listener) {
    	// A listener with several triggers sits in several lists; match removes the duplicates.
    	for(String prop : listener.getQuery().getTriggerProperties()) {
			putToMap(propToListeners, prop, listener);
		}
		
		for(String type : listener.getQuery().getTriggerTypes()) {
			putToMap(typeToListeners, type, listener);
		}
	}
    
    public void register(ModificationListener listener) {
    	putToMap(modListeners, listener.type, listener);
    }

    public void register(DeletionListener listener) {
        delListeners.add(listener);
    }
    
    public final void register(QueryListener listener) {
    	queryListeners.add(listener);
    }
    
    public final void register(IdleListener listener) {
        idleListeners.add(listener);
    }
    
    public final void register(CrashListener listener) {
    	crashListeners.add(listener);
    }
    
    //listener processing
    private List<Listener<Q>> match(Update update) {
    	logger.trace("begin matching");
        LinkedHashSet<Listener<Q>> ret = new LinkedHashSet<>();
		
		for (Triple triple : update.additions) {
			List<Listener<Q>> listeners = propToListeners.get(triple.property);
			
			if (listeners != null) {
				ret.addAll(listeners);
			}

			List<Listener<Q>> typeListeners = typeToListeners.get(triple.object.toString());
			if (typeListeners != null) {
				ret.addAll(typeListeners);
			}
		}
		
		return new ArrayList<Listener<Q>>(ret);
	}
    
    /**
     * Runs on the consumer, or on the caller for doUpdate. The hook and the listeners see the
     * Update returned by kb.update, not req.update. The hook runs synchronously before the
     * listener thread starts, so a slow hook delays the next request.
     */
    private void processUpdate(final Request req) {
        long time = System.currentTimeMillis();
        
        final Update update;
        synchronized (kbLock) {
            update = kb.update(req.update);
        }
        time = System.currentTimeMillis() - time;
        logger.trace("update time = " + time);
        if(req.hook != null)
        	req.hook.doPostUpdate(update);

        // Listeners run on a new thread so the consumer can take the next request; listener runs
        // for consecutive updates may therefore overlap.
        Thread thread = new ExceptionReportingThread(req.stackTraces) {
        	public void runTraced() {
	        	long time = System.currentTimeMillis();
	        	triggerListeners(update);
	            time = System.currentTimeMillis() - time;
	            logger.trace("listener time = " + time);
        	}
        };
        thread.start();
    }

    /**
     * A single kb call produces several updates, and one thread runs the listeners for each of
     * them in list order.
     */
    private void processMassUpdate(Request req) {
        long time = System.currentTimeMillis();
        final List<Update> updates;
        
        synchronized(kbLock) {
        	updates = kb.massUpdate(req.massUpdate.query, req.massUpdate.newValues);
        	lastAccess = System.currentTimeMillis();
        }
        time = System.currentTimeMillis() - time;
        
        final List<Update> finalUpdates = updates;
        logger.debug("mass update time = " + time);

        Thread thread = new ExceptionReportingThread(req.stackTraces) {
        	public void runTraced() {
	        	long time = System.currentTimeMillis();
        		for(Update update : finalUpdates)
                    triggerListeners(update);
	        	time = System.currentTimeMillis() - time;
	            logger.debug("listener time for mass update = " + time);
        	}
        };
        thread.start();
    }
    
    /**
     * The query runs under kbLock, and its rows go on a new thread to every query listener, the
     * built-in one included, along with the unchanged endpoint.
     */
    private void processQuery(final Request req) {
    	
    	final List<Map<String, Object>> queryResult;
    	synchronized (kbLock) {
            logger.trace("begin query");
    		queryResult = kb.query(req.queryObject.query, req.queryObject.grounding);    		
		}
    	
        logger.trace("executing query listeners");

        final List<Map<String, Object>> finalQueryResult = queryResult;
        Thread thread = new ExceptionReportingThread(req.stackTraces) {
        	public void runTraced() {
                for(QueryListener listener : queryListeners) {
                    listener.deliver(req.queryObject.endpoint, finalQueryResult);
                    lastAccess = System.currentTimeMillis();
                }
        	}
        };
        thread.start();
    }
    
    private void triggerListeners(Update update) {

    	// Listeners are triggered in three stages, modification, deletion and then condition
    	// listeners, and all of them are skipped when the update disables listeners.
    	if(!update.listenersEnabled)
    		return;
    	
        // Types are read after the update has been applied, so a listener registered under type A
        // is called once for each modified id that currently has type A.
        for(String mod : update.modifiedIds) {
            for(String type : kb.getTypes(mod)) {
                List<ModificationListener> listeners = modListeners.get(type);
                if(listeners != null) {
                    for(ModificationListener listener : listeners) {
                        listener.deliver(mod, update);
                        lastAccess = System.currentTimeMillis();
                    }
                }
            }
        }

        // Every deletion listener is tested against every resource to delete, using the update's
        // deletion triples with that resource as the focus.
        for(String del : update.resourcesToDelete) {
            for(DeletionListener listener : delListeners) {
                 if(listener.match(update.deletions, del)) {
                     listener.deliver(del, update);
                     lastAccess = System.currentTimeMillis();
                 }
            }
        }

        for (Listener<Q> listener : match(update)) {
        	// The listener's condition is re-queried against the update's additions only; null or
        	// empty results skip delivery.
        	if(update.listenersToBypass.contains(listener)) {
        		continue;
        	}
        	
        	long time = System.currentTimeMillis();
            final List<Map<String, Object>> results = kb.query(listener.getQuery(), update.additions);
            if (results == null || results.isEmpty()) 
                continue;
            
            time = System.currentTimeMillis() - time;
            logger.debug("listener query time = " + time);
            listener.deliver(results);
            lastAccess = System.currentTimeMillis();        
        }
    }

    public void acceptUpdate(Update update, PostUpdateHook hook, boolean urgent) {
        // An InterruptedException while blocked on a full deque is rethrown unchecked, here and in
        // the other enqueue methods.
        try {
        	Request req = new Request(update);
        	if(hook != null)
        		req = req.withHook(hook);
        	
            if(!urgent)
                requestQueue.put(req);
                else
            		requestQueue.putFirst(req);
        
        } catch (InterruptedException ex) {
            throw new RuntimeException("you should not interrupt this thread!", ex);
        }

    }
    
    public void acceptUpdate(Update update) {
    	acceptUpdate(update, null, false);
    }

    /**
     * Bypasses the queue but still takes kbLock, so it cannot interleave with the consumer's kb
     * calls; listeners still run on a separate thread.
     */
    public void doUpdate(Update update) {
        lastAccess = System.currentTimeMillis();
        processUpdate(new Request(update));
    }

    /**
     * Queued, so the rename takes effect in order relative to the requests around it.
     */
    public void acceptRename(String oldId, String newId) {
        try {
            requestQueue.put(new Request(new Rename(oldId,newId)));
        } catch (InterruptedException ex) {
            throw new RuntimeException("you should not interrupt this thread!", ex);
        }
    }
    
    public void acceptMassUpdate(Q query, Map<String, List<Triple>> newValues) {
    	
        try {
            requestQueue.put(new Request(new MassUpdate(query, newValues)));
        } catch (InterruptedException ex) {
            throw new RuntimeException("you should not interrupt this thread!", ex);
        }
    }

    public void doMassUpdate(Q query, Map<String, List<Triple>> newValues) {
        lastAccess = System.currentTimeMillis();
        processMassUpdate(new Request(new MassUpdate(query, newValues)));
    }
    
	/**
	 * Returns once the query is queued; its rows reach the query listeners later, together with
	 * the endpoint.
	 */
	public void acceptQuery(Q query, List<Triple> grounding, Object endpoint) {
        try {
            logger.trace("query added to queue");
            requestQueue.put(new Request(new QueryObject(query, grounding, endpoint)));
        } catch (InterruptedException ex) {
            throw new RuntimeException("you should not interrupt this thread!", ex);
        }
	}

    // urgent query requests are added to the head of deque
    public void doQuery(Q query, List<Triple> grounding, Object endpoint) {
    	// This method returns before the query runs, because the consumer still executes it.
    	try {
            lastAccess = System.currentTimeMillis();
            logger.trace("query added to head of deque");
            requestQueue.putFirst(new Request(new QueryObject(query, grounding, endpoint)));
        } catch (InterruptedException ex) {
            throw new RuntimeException("you should not interrupt this thread!", ex);
        }
    }

    /**
     * Creates a consumer only if none exists, but replaces the scheduler on every call, cancelling
     * the previous one.
     */
    public void start() {
        lastAccess = System.currentTimeMillis();

        synchronized (consumerLock) {
	        if (consumer == null) {
	            consumer = new ConsumerThread();
	            consumer.start();
	        }
    	
	    	if (schExe != null)
	    		schExe.shutdownNow();
	    	schExe = new ScheduledThreadPoolExecutor(1);
	    	// Every 6 s after a 6 s delay, each listener fires when the consumer is absent or
	    	// idle, the queue is empty and the interval exceeds its threshold: with seconds = 30
	    	// and lastAccess 45 000 ms old, onIdle(45000) runs on each tick until something
	    	// refreshes lastAccess.
	    	schExe.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    long interval = System.currentTimeMillis() - lastAccess;
                    // A local copy is taken because stop may set the field to null in the
                    // meantime.
                    ConsumerThread c = consumer;
                    if (c == null || !c.processing)
                        for (IdleListener listener : idleListeners) {
                            if (interval > listener.seconds * 1000 && requestQueue.isEmpty())
                                listener.onIdle(interval);
                        }
                }
            }, 6, 6, TimeUnit.SECONDS);
        }
    }
	
	public void stop(boolean wait) {
		boolean waiting = true;
		synchronized (consumerLock) {
			if (consumer != null) {
				// ended makes the run loop exit at its next check, after which it drains and
				// processes the queued requests.
				consumer.ended = true;
				// WAITING means blocked in take() on an empty deque; any other state, or pending
				// requests, counts as busy.
				if (consumer.getState() != Thread.State.WAITING || !requestQueue.isEmpty()) {
					waiting = false;
				}
				if (wait && !waiting) {
					try {
						// An empty request wakes a consumer that reaches take() after the check above.
						requestQueue.offer(new Request(null, null, null, null, null, null));
						// join happens while holding consumerLock and returns only after the
						// consumer has finished its current request and drained everything still
						// queued.
						consumer.join();
					} catch (InterruptedException ex) {
						// system interrupt
					}
				} else if (wait && waiting) {
					// For an idle consumer, the interrupt aborts take() and the drain finds
					// nothing. With wait false, stop returns at once while a busy consumer still
					// drains the queue on its own thread.
					consumer.interrupt();
				} else {
					consumer.interrupt();
				}
				// A later start creates a fresh consumer.
				consumer = null;
			}
		}
	}
	
    public void shutdown(boolean force) {
    	logger.info("begin shutting down");

    	// Crash listeners are cleared first, so failures during shutdown are not reported.
    	crashListeners.clear();
        // force drops the pending requests and then stops without waiting; otherwise stop waits
        // until the queue is drained. Listener threads started earlier are not joined.
        if (force)
            requestQueue.clear();
        stop(!force);
    	
        synchronized(consumerLock) {
			if (force && consumer != null) { // clear waiting queue
				consumer.interrupt();
			}
			consumer = null;
	    	if(schExe != null) {
	    		schExe.shutdownNow();
	    		schExe = null;
	    	}
        }

    	logger.info("all tasks finished");
    	
        // Taking kbLock makes kb.shutdown wait for any kb call that already holds the lock.
        synchronized(kbLock) {
        	kb.shutdown();
        }
        
        logger.info("shutdown complete");
    }
    
    //this queries the kb directly, bypassing the request queue
    public List<Map<String, Object>> unqueuedQuery(Q query, List<Triple> grounding) {
    	// Runs on the caller's thread, outside both the queue and kbLock; a null grounding becomes
    	// an empty list.
    	lastAccess = System.currentTimeMillis();
        List<Triple> list = (grounding == null) ? Collections.<Triple>emptyList() : grounding;
    	List<Map<String, Object>> ret = kb.query(query, list);
    	return ret;
    }

    public List<Map<String, Object>> syncedQuery(Q query, List<Triple> grounding, boolean... urgent) {
        if(grounding == null)
            grounding = Collections.emptyList();

        QueryLock lock = new QueryLock();
        // The monitor is held while enqueueing, and the built-in listener must acquire it to
        // notify, so the notification cannot arrive before wait begins.
        synchronized(lock) {
            logger.trace("accepting query");
            // Only urgent[0] is read; with no argument the query joins the tail.
            if(urgent.length > 0 && urgent[0])
        	    doQuery(query, grounding, lock);
            else
                acceptQuery(query, grounding, lock);
            logger.trace("query accepted");
        	try {
        		// Waits at most 60 s; a timeout and a null result from the kb both leave
        		// queryResult null and yield an empty list.
        		lock.wait(60000);
        	} catch (InterruptedException ex) {
        		throw new RuntimeException("you should not interrupt this thread!", ex);
        	}
        }
        
        if(lock.queryResult != null) {
        	return lock.queryResult;
        } else {
        	logger.error("query failed!");
        	return Collections.emptyList();
        }
    }

    /**
     * Each single-payload constructor sets one field. process dispatches on the first non-null
     * field, and an all-null request does nothing beyond refreshing lastAccess.
     */
    private class Request {
        public final StackTraceElement[] stackTraces;
        public final Update update;
        public final Rename rename;
        public final MassUpdate massUpdate;
        public final QueryObject queryObject;
        public final ContextChange contextChange;
        public final PostUpdateHook hook;

        public Request(Update update, Rename rename, MassUpdate massUpdate, QueryObject queryObject, ContextChange contextChange, PostUpdateHook hook) {

            // caller's stack, appended to exceptions raised while processing
            stackTraces = new Exception().getStackTrace();
           	
            this.update = update;
            this.rename = rename;
            this.massUpdate = massUpdate;
            this.queryObject = queryObject;
            this.contextChange = contextChange;
            this.hook = hook;
        }

        public Request(Update update) {
            this(update, null, null, null, null, null);
        }

        public Request(Rename rename) {
            this(null, rename, null, null, null, null);
        }

        public Request(MassUpdate massUpdate) {
            this(null, null, massUpdate, null, null, null);
        }
        
        public Request(QueryObject queryObject) {
            this(null, null, null, queryObject, null, null);
        }

        /**
         * Builds a new Request, so the stack trace is captured again from here.
         */
        public Request withHook(PostUpdateHook hook) {
        	return new Request(update, rename, massUpdate, queryObject, contextChange, hook); 
        }
    }
    
	private class QueryObject {
		public final Q query;
        public final List<Triple> grounding;
        /**
         * Opaque to the service and passed unchanged to the query listeners.
         */
        public final Object endpoint;

        public QueryObject(Q query, List<Triple> grounding, Object endpoint) {
            this.query = query;
            this.grounding = grounding;
            this.endpoint = endpoint;
        }
	}
	
	private class MassUpdate{
		public final Q query;
		public final Map<String, List<Triple>> newValues;
		
		public MassUpdate(Q query, Map<String, List<Triple>> newValues) {
			this.query = query;
			this.newValues = newValues;
		}
	}

    private static class ContextChange {
        public String resource;
        public String context;
    }
    
	/**
	 * One object serves as both the monitor and the result slot.
	 */
	private static class QueryLock {
        private List<Map<String, Object>> queryResult;
	}
	
    private static class Rename {
        public final String oldId;
        public final String newId;
    	public Rename(String oldId, String newId) {
            this.oldId = oldId;
            this.newId = newId;
        }
    }
    
    private abstract class ExceptionReportingThread extends StackTracingThread {
		/**
		 * Uncaught exceptions go to the crash listeners, and the enqueuing caller's stack is
		 * passed on to StackTracingThread.
		 */
		public ExceptionReportingThread(StackTraceElement[] prevStackTraces) {
			super(prevStackTraces);
			setUncaughtExceptionHandler(exceptionReporter);
		}    	
    }
    
    private class ConsumerThread extends Thread {
        private volatile boolean ended = false;
        /**
         * Read by the idle task to hold back idle callbacks while a request is running.
         */
        private volatile boolean processing = false;

        public ConsumerThread() {
			setUncaughtExceptionHandler(exceptionReporter);
        }
        
        private void process(final Request req) {
        	processing = true;
        	try {
	    		if(req.update != null) {
	                processUpdate(req);
	            } else if(req.massUpdate != null) {
	            	processMassUpdate(req);
	            } else if(req.rename != null) {
                    synchronized(kbLock) {
                    	kb.rename(req.rename.oldId, req.rename.newId);
                    }
                } else if(req.queryObject != null){
                    logger.trace("begin processing query");
                	processQuery(req);
                } else if(req.contextChange != null) {
                    logger.trace("begin processing query");
                    synchronized (kbLock) {
                        kb.changeContext(req.contextChange.resource, req.contextChange.context);
                    }
                }
                
                lastAccess = System.currentTimeMillis();
        	} catch (OutOfMemoryError e) {
        		/* If the update fails due to out of memory, ignore the update and 
        		 * make system run the garbage collection routine so that it can clean up
        		 * and hopefully recover from the OOM error.
        		 */ 
        		System.gc(); 
        	} catch (RuntimeException re) {
				// The caller's stack is appended to the exception, which is rethrown, leaves run
				// and reaches exceptionReporter, skipping the drain below.
				re.setStackTrace(StackTracingThread.concat(re.getStackTrace(), req.stackTraces));
				throw re;
			} finally {        	
        		processing = false;
        	}
	    }
        
        public void run() {
            while (true) {
                // ended and the interrupt flag are checked only between requests, so a request
                // already taken always runs to completion.
                if(ended || isInterrupted())
                    break;

                try {
                    logger.trace("waiting at queue");
                    final Request req = requestQueue.take();
                    process(req);
                } catch (InterruptedException e) {
                    // interrupted while waiting at the queue, stop consuming
                    break;
                }
            }
            // drain queue
        	ArrayList<Request> drain = new ArrayList<>();
        	// drainTo takes a snapshot, and requests added afterwards stay queued. Queued queries
        	// and updates still spawn their listener threads.
        	requestQueue.drainTo(drain);
        	for(Request r: drain) {
        		process(r);
        	}
        }
    }
}
