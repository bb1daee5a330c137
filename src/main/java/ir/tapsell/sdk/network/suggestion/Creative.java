package ir.tapsell.sdk.network.suggestion;

import java.io.Serializable;

/**
 * Base of every suggestion's creative.
 */
public abstract class Creative implements Serializable {
}
