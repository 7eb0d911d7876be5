/*
 * Small working replacement for ConvenientBanner (an auto-turning image banner; not served by
 * any registry), written from the app's callers.
 */
package com.bigkoo.convenientbanner;

/** Makes one holder per banner page. */
public interface CBViewHolderCreator<H> {
	H createHolder();
}
