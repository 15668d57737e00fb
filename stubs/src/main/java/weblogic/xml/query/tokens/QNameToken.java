/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.QNameToken (the XQuery engine is not served).
 * Written from this project's callers: a qualified name as a token.
 */
package weblogic.xml.query.tokens;

import javax.xml.namespace.QName;

public class QNameToken extends Token
{
    private final QName _qname;

    QNameToken ( QName qname )
    {
        super( QNAME, null, null, null );
        _qname = qname;
    }

    /** prefix:local, or local without a prefix. */
    @Override
    public String toString ()
    {
        String prefix = _qname.getPrefix();

        return prefix.length() == 0
            ? _qname.getLocalPart() : prefix + ':' + _qname.getLocalPart();
    }
}
