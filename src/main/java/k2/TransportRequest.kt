/*
 * Bundles a target URL, an optional API key and the log request payload.
 */
package k2

import java.net.URL

class TransportRequest(@JvmField val url: URL, @JvmField val apiKey: String?, @JvmField val payload: u1.LogRequest)
