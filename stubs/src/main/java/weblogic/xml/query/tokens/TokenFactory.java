/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.TokenFactory (the XQuery engine is not served).
 * Written from this project's callers: makes the tokens a data source hands to the engine.
 */
package weblogic.xml.query.tokens;

import javax.xml.namespace.QName;

public interface TokenFactory
{
    URIToken createURI ( String uri );

    QNameToken createQName ( QName qname );

    /** A token of one of Token's node kinds (BEGIN_DOCUMENT .. PROCESSING_INSTRUCTION). */
    Token createToken ( int kind, QNameToken name, String value, Identifier id );
}
