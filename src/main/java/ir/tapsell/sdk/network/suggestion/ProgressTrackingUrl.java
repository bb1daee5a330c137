package ir.tapsell.sdk.network.suggestion;

import java.io.Serializable;

/**
 * A progress point paired with its tracker URL.
 */
public class ProgressTrackingUrl<P, U> implements Serializable {
}
