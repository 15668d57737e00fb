package com.tangosol.coherence.servlet.commonj.impl;

import com.tangosol.coherence.servlet.commonj.Work;
import com.tangosol.coherence.servlet.commonj.WorkEvent;
import com.tangosol.coherence.servlet.commonj.WorkItem;
import com.tangosol.coherence.servlet.commonj.WorkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Schedules a Work with a WorkListener on the commonj WorkManager.
 */
public class WorkManagerImplTest
    {
    @Test
    public void listenerSeesAcceptedStartedCompletedInOrder()
            throws Exception
        {
        final List<Integer>  listEvents = new CopyOnWriteArrayList<Integer>();
        final CountDownLatch latchDone  = new CountDownLatch(1);
        final boolean[]      afRan      = new boolean[1];

        WorkListener listener = new WorkListener()
            {
            public void workAccepted(WorkEvent evt)  { listEvents.add(evt.getType()); }
            public void workStarted(WorkEvent evt)   { listEvents.add(evt.getType()); }
            public void workRejected(WorkEvent evt)  { listEvents.add(evt.getType()); }
            public void workCompleted(WorkEvent evt) { listEvents.add(evt.getType()); latchDone.countDown(); }
            };
        Work work = new Work()
            {
            public boolean isDaemon() { return false; }
            public void run()         { afRan[0] = true; }
            };

        WorkManagerImpl manager = new WorkManagerImpl(1, 1);
        WorkItem        item    = manager.schedule(work, listener);

        assertTrue(latchDone.await(10, TimeUnit.SECONDS));
        assertTrue(afRan[0]);
        assertEquals(java.util.Arrays.asList(WorkEvent.WORK_ACCEPTED,
                WorkEvent.WORK_STARTED, WorkEvent.WORK_COMPLETED), listEvents);
        assertEquals(WorkEvent.WORK_COMPLETED, item.getStatus());
        assertTrue(manager.shutdown(10000));
        }
    }
