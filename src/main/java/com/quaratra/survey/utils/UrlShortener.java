/*
 * Shortens a URL by trying goo.gl, then is.gd, then bit.ly, and stops at the first that returns a
 * result; if none does, the long URL comes back. A service that throws ShortenUrlException is
 * skipped by later calls until its backoff time has passed, and that timing is kept in static
 * fields shared by every caller. lookupUrl turns a short URL back into a long one by asking is.gd,
 * goo.gl and bit.ly in turn, and returns null if all of them fail.
 */
package com.quaratra.survey.utils;

import com.quaratra.survey.util.shorteners.BitlyShortener;
import com.quaratra.survey.util.shorteners.GooglShortener;
import com.quaratra.survey.util.shorteners.IsgdShortener;
import com.quaratra.survey.util.shorteners.ShortenUrlException;

public class UrlShortener {

	// Time to wait before retrying a shortener after it failed, in ms
	private static final int GOOGL_BACKOFF_TIME = 60 * 1000;
	private static final int ISGD_BACKOFF_TIME = 60 * 1000;
	private static final int BITLY_BACKOFF_TIME = 3 * 60 * 1000;

	// The last time instants when a shortener failed
	private static long lastGooglAccess = -1;
	private static long lastIsgdAccess = -1;
	private static long lastBitlyAccess = -1;

	/**
	 * Example: if goo.gl fails at time T, calls made before T + 60000 skip it and go straight to
	 * is.gd, while bit.ly waits until T + 180000 after its own failure. The failure time is the
	 * start of the call, read once into now, and the initial -1 lets the very first call try every
	 * service.
	 */
	public static String shortenUrl(String longURL) {
		if (longURL == null) {
			throw new IllegalArgumentException("URL expected");
		}
		String shortURL = null;
		long now = System.currentTimeMillis();

		final boolean DISABLE_URL_SHORTENING = false;
		if (!DISABLE_URL_SHORTENING) {
			// Try goo.gl first
			if (shortURL == null && now >= lastGooglAccess + GOOGL_BACKOFF_TIME) {
				try {
					shortURL = GooglShortener.shortenUrl(longURL);
				} catch (ShortenUrlException pe) {
					lastGooglAccess = now;
				}
			}

			if (shortURL == null && now >= lastIsgdAccess + ISGD_BACKOFF_TIME) {
				try {
					shortURL = IsgdShortener.shortenUrl(longURL);
				} catch (ShortenUrlException pe) {
					lastIsgdAccess = now;
				}
			}

			if (shortURL == null && now >= lastBitlyAccess + BITLY_BACKOFF_TIME) {
				try {
					shortURL = BitlyShortener.shortenUrl(longURL);
				} catch (ShortenUrlException pe) {
					lastBitlyAccess = now;
				}
			}
		}
		// Fallback will always be the long URL
		return (shortURL != null) ? shortURL : longURL;
	}

	public static String lookupUrl(String shortURL) {
		if (shortURL == null) {
			throw new IllegalArgumentException("short URL expected");
		}
		String longURL = null;

		if (longURL == null) {
			try {
				longURL = IsgdShortener.lookupShortUrl(shortURL);
			} catch (ShortenUrlException pe) {
			}
		}
		if (longURL == null) {
			try {
				longURL = GooglShortener.lookupShortUrl(shortURL);
			} catch (ShortenUrlException pe) {
			}
		}

		if (longURL == null) {
			try {
				longURL = BitlyShortener.lookupShortUrl(shortURL);
			} catch (ShortenUrlException pe) {
			}
		}

		return longURL;
	}
}
