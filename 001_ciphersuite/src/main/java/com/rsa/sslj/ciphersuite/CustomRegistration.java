package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.JsseProvider;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

/** A provider service whose instances are built with the engine's JsseContext. */
public class CustomRegistration extends Provider.Service {

    private final Class implementationClass;
    private final JsseContext context;

    public CustomRegistration(JsseProvider provider, ServiceSpec spec, JsseContext context) {
        super(provider, spec.type, spec.algorithm, spec.implementationClass.getName(),
                Arrays.asList(spec.aliases), null);
        this.implementationClass = spec.implementationClass;
        this.context = context;
    }

    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        try {
            return implementationClass.getConstructor(JsseContext.class).newInstance(context);
        } catch (InvocationTargetException e) {
            throw new NoSuchAlgorithmException("Error constructing " + getType() + "." + getAlgorithm(),
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new NoSuchAlgorithmException("Error constructing " + getType() + "." + getAlgorithm(), e);
        }
    }
}
