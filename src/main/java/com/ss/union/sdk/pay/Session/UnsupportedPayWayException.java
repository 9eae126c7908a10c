package com.ss.union.sdk.pay.Session;

/**
 * Thrown when the created order names a pay way that has no session.
 */
public class UnsupportedPayWayException extends Exception {
}
