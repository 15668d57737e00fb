/*
 * Stand-in for Oracle Coherence's com.tangosol.util.Daemon (not available from any
 * registry), written for this project.
 */
package com.tangosol.util;


/**
* A class that runs its run() method on its own daemon thread (stand-in).
*/
public abstract class Daemon
        extends Base
        implements Runnable
    {
    public Daemon(String sName)
        {
        this(sName, Thread.NORM_PRIORITY, false);
        }

    public Daemon(String sName, int nPriority, boolean fStart)
        {
        Thread thread = new Thread(this::runDaemon, sName);
        thread.setDaemon(true);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, nPriority)));
        m_thread = thread;
        if (fStart)
            {
            start();
            }
        }

    public abstract void run();

    public synchronized void start()
        {
        if (!m_fStarted)
            {
            m_fStarted = true;
            m_fRunning = true;
            m_thread.start();
            }
        }

    public boolean isRunning()
        {
        return m_fRunning;
        }

    public boolean isStopping()
        {
        return m_fStopping;
        }

    /**
    * Ask the daemon to stop; the thread ends when run() returns.
    */
    public synchronized void stop()
        {
        m_fStopping = true;
        notifyAll();
        }

    /**
    * Stop the daemon and wait for its thread to end, for at most the given
    * number of milliseconds.
    */
    public void shutdown(long cMillis)
        {
        stop();
        if (Thread.currentThread() != m_thread && m_fStarted)
            {
            try
                {
                m_thread.join(Math.max(1L, cMillis));
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            }
        }

    public void setThreadContextClassLoader(ClassLoader loader)
        {
        m_thread.setContextClassLoader(loader);
        }

    protected Thread getThread()
        {
        return m_thread;
        }

    private void runDaemon()
        {
        try
            {
            run();
            }
        finally
            {
            m_fRunning = false;
            }
        }

    private final Thread     m_thread;
    private boolean          m_fStarted;
    private volatile boolean m_fRunning;
    private volatile boolean m_fStopping;
    }
