package com.tangosol.coherence.servlet;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletContext;

/**
 * Test fixture: a Coherence*Web node without a container, i.e. a servlet
 * context (a proxy over a map of init parameters) whose SessionHelper is
 * made by SessionHelperManager as a container's listener would.
 */
final class Nodes
    {
    private Nodes()
        {
        }

    /**
     * Start a node of the in-memory cluster.
     *
     * @param asParam  pairs of init parameter names and values
     */
    static SessionHelper start(String sName, String... asParam)
        {
        return SessionHelperManager.ensureSessionHelper(context(sName, asParam));
        }

    /**
     * @return a servlet context (2.5) with the given name and init parameters
     */
    static ServletContext context(String sName, String... asParam)
        {
        final Map<String, String> mapParam = new HashMap<String, String>();
        for (int i = 0; i < asParam.length; i += 2)
            {
            mapParam.put(asParam[i], asParam[i + 1]);
            }
        final Map<String, Object> mapAttr = new ConcurrentHashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(Nodes.class.getClassLoader(),
                new Class[] {ServletContext.class}, (proxy, method, aoArg) ->
            {
            switch (method.getName())
                {
                case "getInitParameter":     return mapParam.get(aoArg[0]);
                case "getInitParameterNames":return Collections.enumeration(mapParam.keySet());
                case "getServletContextName":return sName;
                case "getMajorVersion":      return 2;
                case "getMinorVersion":      return 5;
                case "getAttribute":         return mapAttr.get(aoArg[0]);
                case "getAttributeNames":    return Collections.enumeration(mapAttr.keySet());
                case "setAttribute":         mapAttr.put((String) aoArg[0], aoArg[1]); return null;
                case "removeAttribute":      mapAttr.remove(aoArg[0]); return null;
                case "hashCode":             return System.identityHashCode(proxy);
                case "equals":               return proxy == aoArg[0];
                case "toString":             return "ServletContext(" + sName + ')';
                default:                     return null;
                }
            });
        }
    }
