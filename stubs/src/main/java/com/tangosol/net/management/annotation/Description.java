/*
 * Stand-in for Oracle Coherence's com.tangosol.net.management.annotation.Description
 * (not available from any registry), written for this project.
 */
package com.tangosol.net.management.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


/**
* The description of a managed bean interface, attribute or operation
* (stand-in).
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Description
    {
    String value();
    }
