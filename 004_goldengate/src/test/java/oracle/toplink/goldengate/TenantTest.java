package oracle.toplink.goldengate;

import com.tangosol.net.CacheFactory;

import java.util.Arrays;

import oracle.goldengate.datasource.TxOpMode;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The handler working for one tenant of the application named in the cache configuration.
 */
public class TenantTest extends HotCacheTestSupport {

    @After
    public void clearTenant() {
        System.clearProperty("coherence.hotcache.tenantid");
        System.clearProperty("tangosol.coherence.cacheconfig");
    }

    @Test
    public void operationsGoToTheTenantsCaches() {
        System.setProperty("coherence.hotcache.tenantid", "acme");
        System.setProperty("tangosol.coherence.cacheconfig", "hr-cache-config.xml");
        System.setProperty("coherence.hotcache.concurrency", "2");
        start(TxOpMode.tx, "Evict", "tenant");
        commit(insertEmployee(1, 1, "Ann"), insertEmployee(2, 1, "Bob"));

        assertTrue(Arrays.asList(handler.getCacheNames()).contains("hr:DistributedCache/Employee"));
        assertEquals("Ann", cached(1).getName());
        assertEquals("Bob", cached(2).getName());

        handler.destroy();
        handler = null;
        loader.getProject().getEntityManagerFactory().close();
        assertFalse(CacheFactory.getCache("Employee").containsKey(1L));
    }
}
