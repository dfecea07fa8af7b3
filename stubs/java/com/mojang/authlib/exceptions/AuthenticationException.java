// Stands in for authlib's sign-in failure.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) { super(message); }
}
