/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.URIToken (the XQuery engine is not served).
 * Written from this project's callers: a URI as a token; its string form is the URI.
 */
package weblogic.xml.query.tokens;

public class URIToken extends Token
{
    URIToken ( String uri )
    {
        super( URI, null, uri, null );
    }

    @Override
    public String toString ()
    {
        return getValue();
    }
}
