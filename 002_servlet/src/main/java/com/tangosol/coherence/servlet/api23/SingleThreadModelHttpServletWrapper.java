/*
 * Adds the SingleThreadModel marker to HttpServletWrapper; the only other change is the toString
 * label.
 */
package com.tangosol.coherence.servlet.api23;

import com.tangosol.util.Base;

import javax.servlet.SingleThreadModel;

/**
* HttpServletWrapper that implements the SingleThreadModel.
*
*/
public class SingleThreadModelHttpServletWrapper
        extends HttpServletWrapper
        implements SingleThreadModel
    {
    public String toString()
        {
        // The header names this subclass, and the indented body below it comes from the inherited
        // getDescription.
        return "SingleThreadModelHttpServletWrapper (2.3)\n"
            + Base.indentString(getDescription(), "  ");
        }
    }
