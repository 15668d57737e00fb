package oracle.toplink.goldengate.coherence.internal;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

/**
 * Reports, as the ordinal of a {@link CacheLoaderType}, whether the cache it
 * is invoked on loads its entries from or writes them to a store. HotCache's
 * caches are plain caches of entities read from the database by the
 * application, so no store stands behind the entries this processor sees.
 */
public class CacheLoaderTypeProcessor extends AbstractProcessor {

    public static final CacheLoaderTypeProcessor INSTANCE = new CacheLoaderTypeProcessor();

    @Override
    public Object process(InvocableMap.Entry entry) {
        return CacheLoaderType.None.ordinal();
    }
}
