/*
 * Stand-in for WebLogic's weblogic.xml.query.xdbc.iterators.TokenIterator (the XQuery engine is not
 * served). Written from this project's callers: a stream of tokens.
 */
package weblogic.xml.query.xdbc.iterators;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.tokens.Token;

public interface TokenIterator
{
    boolean hasNext () throws XQueryException;

    /** The next token; java.util.NoSuchElementException past the end. */
    Token next () throws XQueryException;
}
