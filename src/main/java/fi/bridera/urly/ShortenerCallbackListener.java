/*
 * Callbacks through which UrlShortener reports a response body or a failure.
 */
package fi.bridera.urly;

interface ShortenerCallbackListener {
	void shortenerCallback(String result);
	void shortenerFailedCallback();
}
