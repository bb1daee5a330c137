/*
 * Empty marker interface that declares no methods or constants.
 */
package ir.tapsell.sdk;

public interface NoProguardUnity {
}
