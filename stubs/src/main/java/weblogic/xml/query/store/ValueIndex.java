/*
 * Stand-in for WebLogic's weblogic.xml.query.store.ValueIndex (the XQuery engine is not served).
 * Written from this project's callers, which only name the type.
 */
package weblogic.xml.query.store;

public interface ValueIndex
{
}
