/*
 * Stand-in for WebLogic's weblogic.xml.query.exceptions.XQueryException (the XQuery engine is not
 * served). Written from this project's callers: the checked exception of the store and data source calls.
 */
package weblogic.xml.query.exceptions;

public class XQueryException extends Exception
{
}
