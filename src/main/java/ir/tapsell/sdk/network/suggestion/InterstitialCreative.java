/*
 * Interstitial creative; adds nothing to the inherited call-to-action link and label.
 */
package ir.tapsell.sdk.network.suggestion;

public class InterstitialCreative extends CallToActionCreative {
}
