package com.ss.union.sdk;

/**
 * Which set of per-product strings the SDK uses. NEWS is the default.
 */
public enum SdkType {
    NEWS,
    ESSAY
}
