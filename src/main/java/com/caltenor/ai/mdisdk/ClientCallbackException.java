package com.caltenor.ai.mdisdk;

/**
 * This exception is a wrapper class so it can hold java.lang.Error thrown inside the client 
 * callback. When catching both java.lang.Exception and java.lang.Error for the http call to 
 * collect data, it could also catch java.lang.Error thrown from client code. 
 *
 * In order to notify the user, the raw java.lang.Error is wrapped in this checked exception.
 *
 * i.e. StackOverflow
 */
@SuppressWarnings("WeakerAccess")
public class ClientCallbackException extends Exception {
    /**
     * Wraps an Error raised by client callback code so that post can surface it as a checked
     * exception.
     */
    public ClientCallbackException(Error cause) {
        super(cause);
    }

    /**
     * The cause is always the Error given to the constructor, so this cast holds.
     */
    public Error getError() {
        return (Error) getCause();
    }
}
