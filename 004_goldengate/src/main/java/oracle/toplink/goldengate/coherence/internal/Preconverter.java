package oracle.toplink.goldengate.coherence.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.internal.helper.ClassConstants;

/**
 * Preconverts a string field value into another value (e.g. for date
 *   values, this strips out the time part).
 */
public abstract class Preconverter {

	/**
	 * Get the preconverter setup for the field type.
	 *
	 * @param type source field type
	 *
	 * @return preconverter, may be null
	 */
	public static Preconverter getPreconverter(Class type) {
		// Only java.sql.Date has a preconverter. Any other type returns null, so callers must pass
		// such values through unconverted.
		return preconvertersByType.get(type);
	}

	/**
	 * Convert value 'in' into an output object.
	 *
	 * @param in value to convert
	 *
	 * @return converted output value
	 */
	public Object convert(String in) {
		// A null input stays null, so subclasses never receive null.
		if (in != null) {
			return convertNonNull(in);
		}
		else {
			return null;
		}
	}

	public abstract Object convertNonNull(String in);


	/** Convert timestamps into date (truncate time) */
	public static class ToSqlDate extends Preconverter {

		/**
		 * Convert timestamp into date
		 *
		 * @param in timestamp to convert
		 *
		 * @return date
		 */
		@Override
		public Object convertNonNull(String in) {
			// The value is cut at the first colon, e.g. "2012-03-04:10:11:12" becomes
			// "2012-03-04". A value with no colon, or one that starts with a colon, is returned
			// unchanged.
			int ind = in.indexOf(":");
			if (ind > 0)
				return in.substring(0, ind);
			else
				return in;
		}
	}

	/**
	 * Map from field value class type to its preconverter.
	 */
	static Map<Class, Preconverter> preconvertersByType =
		new HashMap<Class, Preconverter>(1, 2f) {{
			// A capacity of 1 with a load factor of 2 holds this single entry without resizing.
			put(ClassConstants.SQLDATE, new ToSqlDate());
	}};

}
