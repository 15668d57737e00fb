/*
 * Maintains a pool of external worker processes for a servlet application and routes archive
 * requests to them. The constructor reads the pool bounds, id prefix and command settings from
 * servlet context attributes, then starts poolMin workers through add. findWorker picks a worker
 * for a session and archive and records the archive on that worker. getStatus renders the pool as
 * HTML tables, and destroyWorkers shuts every worker down. add, findWorker and getStatus
 * synchronize on the pool object because they all read or change the shared pool list and each
 * entry's archive list.
 */
package oracle.sysman.da.rda.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class RdaRemotePool {
    private RdaRemoteContextListener listener = RdaRemoteCustomSingleton.getInstance();
    static final Logger logger = Logger.getLogger("RdaRemoteContextListener");

    HttpServletResponse response;
    RdaRemoteWorkerId workerId = null;

    String cmd="";
    String cwd="";
    Vector cmdFull=new Vector();

    int poolMin = 1;              // min pool size
    int poolMax = 1;              // max pool size
    /**
     * After construction both names refer to one list, so a change made through either is seen
     * through the other.
     */
    ArrayList<RdaRemotePoolItem> pool, items;
    /**
     * The constructor replaces this default with the "radix" context attribute, or with "worker"
     * when that attribute is absent.
     */
    String radix="rdaWeb";        // prefix for worker instance ids

    public RdaRemotePool(ServletContext context) {
        items = pool = new ArrayList<RdaRemotePoolItem>();
        // Unboxing a missing pool_min or pool_max attribute throws NullPointerException here,
        // before the try block, so the failure propagates out of the constructor.
        poolMin = (Integer) context.getAttribute("pool_min");
        poolMax = (Integer) context.getAttribute("pool_max");
        this.radix = (String)(context.getAttribute("radix"));
        if (this.radix == null) {
            this.radix="worker";
        }
        logger.finer("Pool min="+poolMin+ " max="+poolMax);
        this.cmd = (String) (context.getAttribute("cmd"));
        this.cwd = (String) (context.getAttribute("cwd"));
        // The v_cmd attribute must be a non-null ArrayList; it is copied into a Vector so that add
        // can choose the argument-list constructor whenever it holds elements.
        cmdFull = new Vector((ArrayList) (context.getAttribute("v_cmd")));
        logger.finest("Initialize "+ poolMin+" workers. Pool max size "+poolMax);
        try {
            // The id generator is sized from the same bounds; add draws one id from it for each
            // new entry.
            workerId = new RdaRemoteWorkerId(poolMin, poolMax, radix);
            for (int i = 0; i < poolMin; i++) {
                add();
            }
        } catch (Exception je) {
            logger.finest("Error starting pool" + je.getMessage());
            // add catches its own errors and returns null, so this block mostly handles failures
            // from the id generator. The JVM exits only when not a single worker was added;
            // otherwise the pool stays smaller than poolMin.
            if (pool.size() == 0) {
                logger.finest("EXITING.");
                System.exit(-1); // Cannot start a single worker !!!
            }
        }
    }

    /**
     * Returns null when the pool already holds poolMax entries or when starting the worker fails;
     * otherwise returns the new entry, which is already in the pool.
     */
    protected synchronized RdaRemotePoolItem add() {
        if (pool.size() >= poolMax) {
            return null;
        }
        RdaRemotePoolItem entry = null;
        try {
            entry = new RdaRemotePoolItem();
            entry.id = workerId.get();
            RdaRemoteWorker instance;
            if (cmdFull.size() > 0) {
                instance = new RdaRemoteWorker(cmdFull, cwd, entry);
            }
            else {
                instance = new RdaRemoteWorker(cmd, cwd, entry);
            }
            // Waits up to 60 seconds for the new worker's lock. The outcome is only logged, and
            // the entry joins the pool either way.
            if (instance.lock.tryLock(60, TimeUnit.SECONDS)) {
                logger.finer(entry.id +"(ADD) get status, lock obtained");
            }
            else {
                logger.finer(entry.id +" (ADD) get status, lock NOT obtained");
            }

            // The worker reference is set after the entry is appended. The finally block checks
            // entry.worker, so if construction throws, no unlock is attempted.
            pool.add(entry);
            entry.worker = instance;

            return entry;
        } catch (Exception e) {
            logger.finest("Couldn't init new worker (init only) \n  err:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        finally {
            // release the lock taken while starting the worker
            if (entry != null && entry.worker != null && ((ReentrantLock) entry.worker.lock).isLocked()) {
                if (((ReentrantLock) entry.worker.lock).isHeldByCurrentThread()) {
                    logger.finer("LOCK INFO count: "+ ((ReentrantLock) entry.worker.lock).getHoldCount()+" Owned?: "+((ReentrantLock) entry.worker.lock).isHeldByCurrentThread());
                    if (((ReentrantLock) entry.worker.lock).isHeldByCurrentThread()) {
                        entry.worker.lock.unlock();
                        logger.finer("POOL ADD LOCK RELEASED ON SELECTED WORKER (" + entry.id + ")");
                    } else {
                        logger.finer("POOL ADD LOCK CANNOT BE RELEASED ON SELECTED WORKER (" + entry.id + ")");
                    }
                }
            }
        }
    }

    /**
     * Returns {entry, archive index} or null. With arc null, an archive that has the same session
     * and hash returns that worker and its index at once. With arc set, archives whose hash
     * matches are skipped, and an archive with the same session and path excludes that worker.
     * Otherwise the worker with the fewest archives wins, and the new archive is appended to it.
     */
    protected synchronized Object[] findWorker(String ses, String arc, String hsh) {
        RdaRemotePoolItem best_fit = null;
        String id = "";
        int least_arcs =-1;
        int archive_pos=-1;
        Iterator<RdaRemotePoolItem> iterator = pool.iterator();
        while (iterator.hasNext()) {
            RdaRemotePoolItem entry = iterator.next();
            try {
                id = entry.id;
                RdaRemotePoolItem workingEntry = entry;
                boolean excluded = false;
                logger.finer(Thread.currentThread().getStackTrace()[1] + "]] check worker: " + id);
                int k = -1;
                // An idle worker is also caught by the load check below, because size 0 beats any
                // earlier count.
                if (entry.archives.size() == 0) {
                    if (least_arcs < 0) {
                        // an idle worker is the default choice
                        best_fit = entry;
                    }
                }
                int size = entry.archives.size();
                Iterator wk_arc = entry.archives.iterator();
                while (wk_arc.hasNext()) {
                    k++;
                    RdaRemoteWorkerArchive arcF = (RdaRemoteWorkerArchive) wk_arc.next();
                    String hsh2 = arcF.hash;
                    String arc_2 = arcF.path;
                    logger.finer(Thread.currentThread().getStackTrace()[1] + "]] ... archive: " + k);
                    logger.finer("ses: " + ses);
                    logger.finer("pth: " + arc);
                    logger.finer("hsh: " + hsh);
                    // A null ses, arc or hsh never counts as a match, so with a null session no
                    // archive can force a match or exclude a worker.
                    boolean sessionMatch = ses == null ? false : ses.equals(arcF.getSessionId());
                    boolean pathMatch = arc == null ? false : arc.equals(arc_2);
                    boolean hashMatch = hsh == null ? false : hsh.equals(hsh2);
                    boolean is_2null = arc == null ? true : false;
                    if (is_2null || !hashMatch) {
                    } else {
                        {
                            logger.finer(Thread.currentThread().getStackTrace()[1] + "]] Excluding this arc ");
                            continue;
                        }
                    }
                    logger.finer("Test matched? session, hsh, pth   " + sessionMatch + " " + hashMatch + " " + pathMatch);

                    if (sessionMatch && pathMatch && !hashMatch) { // arc match, but hash does not;
                        excluded = true;
                        logger.finer("... !exclude worker (suspended for test");
                        break;
                    }
                    if (sessionMatch && ((pathMatch && hsh2.equals("empty")) ||
                            (hashMatch && is_2null))) {
                        logger.finer("... !force match");
                        return new Object[]{workingEntry, k};
                    }
                }
                if (excluded) {
                    logger.finer("Worker excluded");
                } else {
                    logger.finer("Checking worker load of worker[idx]" + id + "[" + archive_pos + "]");
                    // choose the worker with the least archives
                    if (least_arcs < 0 || size < least_arcs) {
                        least_arcs = size;
                        best_fit = entry;
                        logger.finer(Thread.currentThread().getStackTrace()[1] + "]] ... !current best [" + k + "]");
                        archive_pos = k;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.finer("Get worker loop exception: " + e.getMessage());
            }
        }
        if ("empty".equals(hsh)) {
            logger.finer(Thread.currentThread().getStackTrace()[1] + "]] *** value of hsh :" + hsh);
        }

        RdaRemoteWorkerArchive arc_item = new RdaRemoteWorkerArchive(ses, arc);

        // This is null when the pool is empty or every worker was excluded. The archive record
        // built above is then discarded.
        if (best_fit == null) {
            return null;
        }
        RdaRemotePoolItem p_winner = best_fit;

        try {

            // The insert position equals the old size, so with 0 archives the new record goes to
            // index 0 and 0 is returned.
            int nextInsertPos = best_fit.archives.size();
            p_winner.archives.add(nextInsertPos, arc_item); // append as last archive
            logger.finer("Pos::size=" + nextInsertPos+"::"+best_fit.archives.size());
            logger.finer(Thread.currentThread().getStackTrace()[1] + "]] Winner worker[arc]: " + p_winner.id + " [" + nextInsertPos + "]");
            return new Object[]{p_winner, nextInsertPos};
        }
        catch (Exception ex) {
            logger.finer("Exception in (findWorker):"+ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the first entry's worker, or null for an empty pool. It is not synchronized with
     * add.
     */
    protected RdaRemoteWorker getInstance() {
        Iterator it = pool.iterator();
        if (it.hasNext()) {
            RdaRemotePoolItem poolEntry = (RdaRemotePoolItem)it.next();
            return poolEntry.worker;
        }
        return null;
    }

    protected RdaRemoteWorker releaseInstance(RdaRemoteWorker instance) {
        return null;
    }
    /**
     * Each worker gets a table with its id, its worker text, count and lastScore, followed by one
     * table per archive holding the archive's index, hash, path and session. An exception for one
     * worker stops that worker's rows but not the loop.
     */
    protected synchronized StringBuffer getStatus() {
        StringBuffer result = new StringBuffer();
        try {
			result.append("<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'>\n<html lang='en-US'>\n");
            for (Iterator it = pool.iterator(); it.hasNext();) {
                RdaRemotePoolItem poolEntry = (RdaRemotePoolItem)it.next();
                if (poolEntry == null)
                    continue;
                try {
                    result.append("<BR><TABLE border=1><TR>" +
                        wrapCell(poolEntry.id) +
                        wrapCell(poolEntry.worker.toString()) +
                        wrapCell(String.valueOf((poolEntry.count))) +
                        wrapCell(String.valueOf((poolEntry.worker.lastScore)))
                    );
                    result.append("</TR></TABLE>\n");
                    int idx = 0;
                    Iterator it_arc = poolEntry.archives.iterator();
                    while (it_arc.hasNext()) {
                        RdaRemoteWorkerArchive entry = (RdaRemoteWorkerArchive)it_arc.next();
                        // A null archive still uses up an index, so the numbers stay aligned with
                        // list positions.
                        if (entry == null)
                            result.append("<TABLE border=1><TR>" +
                                wrapCell(String.valueOf(idx)) +
                                wrapCell("<Null>") +
                                "</TR></TABLE>\n");
                        else {
                            result.append("<TABLE border=1><TR>" +
                                wrapCell(String.valueOf(idx)) +
                                wrapCell((entry.getHash())) +
                                wrapCell((entry.getPath())) +
                                wrapCell((entry.getSessionId()))
                                );
                            result.append("</TR></TABLE>\n");
                        }
                        idx++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.finer("Get status exception: " + e.getMessage());
                }
            }

            result.append("</BODY><HTML>\n");
        } catch (Exception e) {
            result.append("Error when getting Status page: " + e.getMessage());
        }
        return result;
    }

    /**
     * Unsynchronized. An exception, including one from a null worker, is swallowed so that the
     * remaining workers are still destroyed. Entries stay in the pool afterwards.
     */
    void destroyWorkers() {
          for (Iterator it = pool.iterator(); it.hasNext();) {
            RdaRemotePoolItem poolEntry = (RdaRemotePoolItem)it.next();
            RdaRemoteWorker instance=null;
            try {
                instance = poolEntry.worker;
                instance.destroy();
            }
            catch(Exception e) {
                // failures while destroying a worker are ignored
            }
        }
    }


    /**
     * A null value yields an empty cell because escapeHtml cannot take null.
     */
    private String wrapCell(String theString) {
        if (theString == null)
            return "<TD></TD>";

        return "<TD>"+escapeHtml(theString)+"</TD>";
    }

    /**
     * Replaces the five HTML-significant characters, so "a<b" becomes "a&lt;b". All other
     * characters are copied unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setResponse(HttpServletResponse response) {
        this.response=response;
    }
}
