/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.Token (the XQuery engine is not served).
 * Written from this project's callers: one token of a stream, with its kind, its name (elements,
 * attributes, processing instructions), its value (attributes, text, comments, processing
 * instructions) and, for a node in a stream with ids, the node's identifier.
 */
package weblogic.xml.query.tokens;

public class Token
{
    public static final int BEGIN_DOCUMENT         = 0;
    public static final int END_DOCUMENT           = 1;
    public static final int BEGIN_ELEMENT          = 2;
    public static final int END_ELEMENT            = 3;
    public static final int ATTRIBUTE              = 4;
    public static final int TEXT                   = 5;
    public static final int COMMENT                = 6;
    public static final int PROCESSING_INSTRUCTION = 7;
    public static final int QNAME                  = 8;
    public static final int URI                    = 9;

    private static final String[] KIND_NAMES =
    {
        "begin-document", "end-document", "begin-element", "end-element", "attribute",
        "text", "comment", "processing-instruction", "qname", "uri"
    };

    private final int        _kind;
    private final QNameToken _name;
    private final String     _value;
    private final Identifier _id;

    Token ( int kind, QNameToken name, String value, Identifier id )
    {
        _kind  = kind;
        _name  = name;
        _value = value;
        _id    = id;
    }

    public int getKind ()
    {
        return _kind;
    }

    public String getValue ()
    {
        return _value;
    }

    /** The node's identifier, or null (end tokens, streams without ids). */
    public Identifier getIdentifier ()
    {
        return _id;
    }

    @Override
    public String toString ()
    {
        StringBuilder sb = new StringBuilder( KIND_NAMES[ _kind ] );

        if ( _name != null )
            sb.append( ' ' ).append( _name );

        if ( _value != null )
            sb.append( _name == null ? " \"" : "=\"" ).append( _value ).append( '"' );

        return sb.toString();
    }
}
