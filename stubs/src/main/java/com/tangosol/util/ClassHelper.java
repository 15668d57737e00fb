/*
 * Stand-in for Oracle Coherence's com.tangosol.util.ClassHelper (not available from
 * any registry), written for this project.
 */
package com.tangosol.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;


/**
* Class name and reflection helpers (stand-in).
*/
public class ClassHelper
    {
    /**
    * @return the package part of a class name, with its trailing '.'
    *         ("" for the default package)
    */
    public static String getPackageName(String sClass)
        {
        int of = sClass.lastIndexOf('.');
        return of < 0 ? "" : sClass.substring(0, of + 1);
        }

    /**
    * @return the class name without its package
    */
    public static String getSimpleName(String sClass)
        {
        return sClass.substring(sClass.lastIndexOf('.') + 1);
        }

    /**
    * Invoke the public static method of the given name whose parameters
    * accept the given arguments.
    */
    public static Object invokeStatic(Class clz, String sName, Object[] aoParam)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
        Object[] ao = aoParam == null ? new Object[0] : aoParam;
        for (Method method : clz.getMethods())
            {
            if (method.getName().equals(sName)
                    && Modifier.isStatic(method.getModifiers())
                    && accepts(method.getParameterTypes(), ao))
                {
                return method.invoke(null, ao);
                }
            }
        throw new NoSuchMethodException(clz.getName() + '.' + sName);
        }

    private static boolean accepts(Class[] aclz, Object[] ao)
        {
        if (aclz.length != ao.length)
            {
            return false;
            }
        for (int i = 0; i < aclz.length; i++)
            {
            if (ao[i] != null && !aclz[i].isPrimitive() && !aclz[i].isInstance(ao[i]))
                {
                return false;
                }
            }
        return true;
        }
    }
