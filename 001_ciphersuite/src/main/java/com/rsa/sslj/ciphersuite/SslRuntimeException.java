package com.rsa.sslj.ciphersuite;

/** An SSL failure that callers are not made to declare. */
public class SslRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SslRuntimeException(String message) {
        super(message);
    }

    public SslRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
