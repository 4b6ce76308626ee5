// Stand-in for firebase-components' com.google.firebase.components.DependencyException (not served).
package com.google.firebase.components;

public class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}
