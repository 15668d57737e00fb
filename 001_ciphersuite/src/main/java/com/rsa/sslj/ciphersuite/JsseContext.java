package com.rsa.sslj.ciphersuite;

import com.rsa.jsafe.provider.JsafeJCE;

/** What the engine's services share: the crypto provider they work with. */
public class JsseContext {

    public final JsafeJCE jsafeJce;

    public JsseContext(JsafeJCE jsafeJce) {
        this.jsafeJce = jsafeJce;
    }
}
