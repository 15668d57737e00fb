package oracle.toplink.goldengate.coherence.internal;

import java.util.Enumeration;
import java.util.HashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.toplink.goldengate.internal.AdapterPropertiesHandler;
import oracle.toplink.goldengate.internal.OnError;

import org.eclipse.persistence.config.CacheIsolationType;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

/**
 * Loads a schema project from a persistence unit.
 */
public class SchemaProjectLoader {
	protected SchemaProject project;

	/**
	 * With false, project stays null until initialize is called.
	 */
	public SchemaProjectLoader(boolean shouldInitialize) {
		if (shouldInitialize) {
			initialize();
		}
	}

	public void initialize() {
		String sPersistenceUnit = System
				.getProperty("toplink.goldengate.persistence-unit");
		// An empty name is rejected here. The String overload only rejects null.
		if (sPersistenceUnit == null || sPersistenceUnit.isEmpty()) {
			throw new IllegalStateException(
					"Must specify persistence unit name in system property toplink.goldengate.persistence-unit");
		}

		initialize(sPersistenceUnit);
	}

	public void initialize(String sPersistenceUnit) {
		if (sPersistenceUnit == null) {
			throw new IllegalArgumentException("Must specify persistence unit name.");
		}

		HashMap<String, String> properties = new HashMap<String, String>();
		OnError onError = (OnError) AdapterPropertiesHandler
				.getSystemPropertyValueOrDefault("toplink.goldengate.on-error");
		// Only OnError.Refresh gets a full login. Every other mode runs validation-only.
		if (onError != OnError.Refresh) {
			// Only the mapping metadata is needed, not a database connection.
			properties.put("eclipselink.validation-only", "true");
		}

		// EclipseLink creates this listener from its class name, so SessionEventHandler must stay
		// public and static with a no-arg constructor.
		properties.put("eclipselink.session-event-listener", SessionEventHandler.class.getName());

		// Pass along add'l properties (e.g. "eclipselink.logging.*" settings)
		Enumeration<?> names = System.getProperties().propertyNames();
		while (names.hasMoreElements()) {
			String key = String.valueOf(names.nextElement());
			// These are copied after the fixed entries, so a system property with the same name
			// overrides them.
			if (key.startsWith("eclipselink.") || key.startsWith("toplink.")) {
				properties.put(key, System.getProperty(key));
			}
		}

		// This sets a JVM-wide system property, not an entry in properties, and only when it is
		// not already set.
		if (onError != OnError.Refresh
				&& System.getProperty("eclipselink.target-database") == null) {
			// Use Oracle database platform by default.
			System.setProperty("eclipselink.target-database", "Oracle");
		}
		project = createSchemaProject(sPersistenceUnit, properties, onError);
	}

	protected SchemaProject createSchemaProject(String sPersistenceUnit,
			HashMap<String, String> properties, OnError onError) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(
				sPersistenceUnit, properties);
		return new SchemaProject(emf, onError);
	}

	public SchemaProject getProject() {
		return project;
	}

	/**
	 * Fix session settings for real HotCache runtime.
	 */
	public static class SessionEventHandler extends SessionEventAdapter {
		@Override
		public void postLogin(SessionEvent event) {
			for (ClassDescriptor descriptor : event.getSession().getDescriptors()
					.values()) {
				// Eliminate the session cache for non-aggregate descriptors.
				if (!descriptor.isDescriptorTypeAggregate()) {
					// Aggregate descriptors keep their existing isolation setting.
					descriptor.getCachePolicy().setCacheIsolation(CacheIsolationType.ISOLATED);
				}

				// We do not need or use cache interceptor
				descriptor.setCacheInterceptorClass(null);
				// We do not need or use redirectors
				descriptor.setDefaultReadAllQueryRedirector(null);
				descriptor.setDefaultReadObjectQueryRedirector(null);
				descriptor.setDefaultReportQueryRedirector(null);
				// HotCache does not hold full entities.
				descriptor.setFullyMergeEntity(false);
				descriptor.setShouldLockForClone(true);
				// We do not need or use redirectors
				descriptor.setDefaultUpdateObjectQueryRedirector(null);
				descriptor.setDefaultInsertObjectQueryRedirector(null);
				descriptor.setDefaultDeleteObjectQueryRedirector(null);
			}
		}
	}
}
