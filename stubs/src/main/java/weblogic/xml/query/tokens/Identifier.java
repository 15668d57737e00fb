/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.Identifier (the XQuery engine is not served).
 * Written from this project's callers: the opaque identity of a node, made by a data source.
 */
package weblogic.xml.query.tokens;

public interface Identifier
{
}
