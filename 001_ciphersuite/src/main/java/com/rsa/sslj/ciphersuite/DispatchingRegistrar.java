/*
 * Registers a service spec with the provider. Specs flagged for custom registration go to
 * ProviderSupport inside a CustomRegistration; all others go to one shared
 * AlgorithmServiceRegistrar.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.ProviderSupport;

public class DispatchingRegistrar implements ProviderRegistrar {
   private static final AlgorithmServiceRegistrar defaultRegistrar = new AlgorithmServiceRegistrar();

   @Override
   public void register(JsseProvider provider, ServiceSpec spec, JsseContext context) {
      if (spec.customRegistration) {
         ProviderSupport.register(provider, new CustomRegistration(provider, spec, context));
      } else {
         defaultRegistrar.register(provider, spec, context);
      }

   }
}
