package oracle.toplink.goldengate.coherence.internal;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.sessions.AbstractSession;

/**
 * Holds hot-cache settings as strings keyed by property name. Per-entity settings use "<java class
 * name>.<suffix>", e.g. "pkg.Emp.EnableUpsert".
 */
public class HotCacheConfiguration {

    /**
     * Creates an instance that retrieves configuration setting from persistence unit properties in the `emf`.
     * @param emf
     */
    public HotCacheConfiguration(EntityManagerFactory emf) {
        this(emf, null);
    }
    
    /**
     * Creates an instance that retrieves configuration setting from persistence unit properties in the `emf` 
     * and from descriptor properties from the `session`.
     * @param emf
     * @param session
     */
    public HotCacheConfiguration(EntityManagerFactory emf, AbstractSession session) {
        init(emf, session);
    }

    /**
     * Creates an instance that retrieves configuration settings from the `propMap` argument that 
     * should contain entries of format <propName, propValue>
     * @param propMap
     */
    public HotCacheConfiguration(Map<String, String> propMap) {
        // Entries are copied as given, without the name check applied to persistence unit and
        // descriptor properties.
        propHolder.putAll(propMap);
    }
    
    /**
     * Persistence unit properties are added first, so that descriptor properties of the same name,
     * added with skipIfAlreadyPresent, cannot replace them.
     */
    private void init(EntityManagerFactory emf, AbstractSession session) {
        if (null != emf && null != emf.getProperties()) {
            for (String prop : emf.getProperties().keySet()) {
                Object value = emf.getProperties().get(prop);
                if (null != value) {
                    checkAndAddProperty(prop, value, false);
                }
            }
        }
        
        // process descriptor properties if any
        if (null != session) {
            for (ClassDescriptor descriptor : session.getDescriptors().values()) {
                for (Object prop : descriptor.getProperties().keySet()) {
                    Object value = descriptor.getProperties().get(prop);
                    if (null != value) {
                        // need to concatenate classname to property before storing
                        String propName = descriptor.getJavaClassName() + "." + prop;
                        checkAndAddProperty(propName, value, true);
                    }
                }
            }
        }
    }
    
    private void checkAndAddProperty(String prop, Object value, boolean skipIfAlreadyPresent) {
        // Only names that Property recognises, either exactly or by suffix, are kept; all other
        // properties are ignored.
        if (Property.isSuffixValidProperty(prop) || Property.isValidProperty(prop)) {
            // in case this method is called by descriptor, entry may already be present. We need to give higher priority
            // to persistence unit properties, so skip adding the descriptor property if the entry is already present.
            if (propHolder.containsKey(prop) && skipIfAlreadyPresent) {
                return;
            }            
            
            if (null != value) {
                // Values are stored in their String.valueOf form; the typed getters parse them
                // back.
                propHolder.put(prop, String.valueOf(value));
            }
        }
    }
    
    public Object getPropertyValue(String key) {
        return propHolder.get(key);
    }
    
    public Object getPropertyValueOrDefault(String key) {
        // Falls back to the default Property holds for the same key when nothing was configured
        // under it.
        return getPropertyValueOrDefault(key, Property.getDefaultValue(key));
    }
    
    public Object getPropertyValueOrDefault(String key, String defaultVal) {
        return propHolder.getOrDefault(key, defaultVal);
    }

    public boolean getBooleanPropValueOrDefault(String sName)
    {
        // A missing value with no default reads as false, because Boolean.parseBoolean returns
        // false for null and for anything other than "true" in any case.
        String sValue = (String)getPropertyValueOrDefault(sName);
        try {
          return Boolean.parseBoolean(sValue);
        } catch (RuntimeException e) {
           return Boolean.parseBoolean(Property.getDefaultValue(sName)); 
        }
    }

    public boolean getBooleanPropValueOrDefault(String sName, String fDefault)
    {
        String sValue = (String)getPropertyValueOrDefault(sName, fDefault);
        try {
          return Boolean.parseBoolean(sValue);
        } catch (RuntimeException e) {
           return Boolean.parseBoolean(Property.getDefaultValue(sName)); 
        }
    }

    
    public Integer getIntegerPropValueOrDefault(String sName)
    { 
       String sValue = (String)getPropertyValueOrDefault(sName);
       try {
         // Text that does not parse as an int gives null rather than an exception, as does an
         // absent value.
         return sValue == null ? null : Integer.parseInt(sValue);
       } catch (RuntimeException e) { 
         return null; 
       }
    }
    
    public Integer getIntegerPropValueOrDefault(String sName, int iDefault)
    {
        Integer i = getIntegerPropValueOrDefault(sName);
        // Callers get iDefault both when the property is missing and when it is not numeric.
        return i == null ? iDefault : i;
    }

    public boolean getHRIPropertyValue(EntityOperation entityOperation)
    {
    	// Looks up a per-entity flag such as "pkg.Emp.HonorRedundantInsert", using the default
    	// registered for that full name when unset.
    	String prop = entityOperation.getDescriptor().getJavaClassName() + "." + HONOR_REDUNDANT_INSERT_SUFFIX;
        return getBooleanPropValueOrDefault(prop);
    }
    
    public boolean getSyntheticPropertyValue(EntityOperation entityOperation) {
    	String prop = entityOperation.getDescriptor().getJavaClassName() + "." + SYNTHETIC_EVENT_SUFFIX;
        return getBooleanPropValueOrDefault(prop);
    }
    
    public boolean isUPSERTEnabled(EntityOperation entityOperation) {
    	String prop = entityOperation.getDescriptor().getJavaClassName() + "." + ENABLE_UPSERT_SUFFIX;
        return getBooleanPropValueOrDefault(prop);
    }
    
    private final Map<String, String> propHolder = new HashMap<String, String>();
    public static String ENABLE_UPSERT_SUFFIX = "EnableUpsert";
    public static String SYNTHETIC_EVENT_SUFFIX = "SyntheticEvent";
    public static String HONOR_REDUNDANT_INSERT_SUFFIX = "HonorRedundantInsert";
    public static String HOTCACHE_CONCURRENCY = "coherence.hotcache.concurrency";
    public static String HOTCACHE_MT_TENANT_ID = "coherence.hotcache.tenantid";
}
