/*
 * Adds the SingleThreadModel marker to ServletWrapper and inherits its init, service and destroy
 * unchanged.
 */
package com.tangosol.coherence.servlet.api23;

import javax.servlet.SingleThreadModel;

/**
* ServletWrapper that implements the SingleThreadModel.
*
*/
public class SingleThreadModelServletWrapper
        extends ServletWrapper
        implements SingleThreadModel
    {
    public String toString()
        {
        // indentString comes from Base through ServletWrapper, so no static import is needed here.
        return "SingleThreadModelServletWrapper (2.3)\n"
            + indentString(getDescription(), "  ");
        }
    }
