/*
 * Stand-in for Oracle Coherence's com.tangosol.net.management.AnnotatedStandardMBean
 * (not available from any registry), written for this project over the JDK's
 * StandardMBean.
 */
package com.tangosol.net.management;

import com.tangosol.net.management.annotation.Description;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;


/**
* A standard MBean (or MXBean) whose descriptions come from the
* {@link Description} annotations of its interface (stand-in).
*/
public class AnnotatedStandardMBean
        extends StandardMBean
    {
    public <T> AnnotatedStandardMBean(T impl, Class<T> clzInterface, boolean fMXBean)
            throws NotCompliantMBeanException
        {
        super(impl, clzInterface, fMXBean);
        }

    protected String getDescription(MBeanInfo info)
        {
        Description descr = getMBeanInterface().getAnnotation(Description.class);
        return descr == null ? super.getDescription(info) : descr.value();
        }

    protected String getDescription(MBeanAttributeInfo info)
        {
        for (String sPrefix : new String[] {"get", "is"})
            {
            Description descr = getMethodDescription(sPrefix + info.getName());
            if (descr != null)
                {
                return descr.value();
                }
            }
        return super.getDescription(info);
        }

    protected String getDescription(MBeanOperationInfo info)
        {
        Description descr = getMethodDescription(info.getName());
        return descr == null ? super.getDescription(info) : descr.value();
        }

    private Description getMethodDescription(String sName)
        {
        for (Method method : getMBeanInterface().getMethods())
            {
            if (method.getName().equals(sName) && method.isAnnotationPresent(Description.class))
                {
                return method.getAnnotation(Description.class);
                }
            }
        return null;
        }
    }
