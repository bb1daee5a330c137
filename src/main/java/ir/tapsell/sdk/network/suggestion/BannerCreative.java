/*
 * Banner creative; inherits the call-to-action link and label unchanged.
 */
package ir.tapsell.sdk.network.suggestion;

import java.io.Serializable;

public class BannerCreative extends CallToActionCreative implements Serializable {
}
