/*
 * Registers a service spec with the provider as "type.algorithm" mapped to the implementation
 * class name, plus one "Alg.Alias.type.alias" entry per alias that points back to the algorithm
 * name.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.JsseProvider;

public class AlgorithmServiceRegistrar implements ProviderRegistrar {
   @Override
   public void register(JsseProvider provider, ServiceSpec spec, JsseContext context) {
      provider.put(spec.type + "." + spec.algorithm, spec.implementationClass.getName());

      for(int i = 0; i < spec.aliases.length; ++i) {
         provider.put("Alg.Alias." + spec.type + "." + spec.aliases[i], spec.algorithm);
      }

   }
}
