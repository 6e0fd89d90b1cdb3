/*
 * Chooses, per target host, between the configured upstream proxy and a direct connection, using
 * an exclusion list and an optional allow list. It also builds a process-wide default from the
 * standard JVM proxy system properties.
 */
package com.belnovik.io.endpoint.http;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which targets are reached through the proxy at address. Host entries are regular
 * expressions matched against the whole host string; a leading asterisk, as in the wildcard form
 * of http.nonProxyHosts (*.example.com), matches any prefix.
 */
public class HttpProxyConfig {
	/**
	 * The address of the upstream proxy, not of a target.
	 */
	public final InetSocketAddress address;
	public final Set<String> nonProxyHosts;
	public final Set<String> allowHosts;

	public static final HttpProxyConfig DEFAULT = defaultConfiguration();

	public HttpProxyConfig(InetSocketAddress address, Set<String> nonProxyHosts, Set<String> allowHosts) {
		this.address = address;
		this.nonProxyHosts = Collections.unmodifiableSet(new HashSet<>(nonProxyHosts));
		this.allowHosts = Collections.unmodifiableSet(new HashSet<>(allowHosts));
	}

	public String host() {
		return address.getHostName();
	}

	public int port() {
		return address.getPort();
	}

	public boolean shouldProxy(SocketAddress address) {
		return shouldProxy(((InetSocketAddress) address).getHostString());
	}

	public boolean shouldProxy(String host) {
		// Only these two literal loopback spellings are skipped before the lists are consulted.
		// Other forms go through the lists.
		if ("localhost".equalsIgnoreCase(host)) {
			return false;
		}
		if ("127.0.0.1".equals(host)) {
			return false;
		}
		// An exclusion wins over any allow entry for the same host.
		for (String r : nonProxyHosts) {
			if (matches(host, r)) {
				return false;
			}
		}
		// An empty allow list proxies every host not excluded. Otherwise only hosts matching an
		// entry are proxied: with allow {*.corp}, a.corp is proxied and b.org is not.
		if (!allowHosts.isEmpty()) {
			for (String r : allowHosts) {
				if (matches(host, r)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	private static boolean matches(String host, String r) {
		// For example, *.example.com becomes .*.example.com. Since the whole string must match,
		// a.example.com matches, but example.com does not, because the pattern needs at least one
		// character before .example.com.
		return host.matches(r.startsWith("*") ? "." + r : r);
	}

	@Override
	public String toString() {
		return "HttpProxyConfig{" +
				"address=" + address +
				", nonProxyHosts=" + nonProxyHosts +
				", allowHosts=" + allowHosts +
				'}';
	}

	/**
	 * Returns null unless both http.proxyHost and http.proxyPort are set, so DEFAULT may be null.
	 */
	private static HttpProxyConfig defaultConfiguration() {
		String host = System.getProperty("http.proxyHost");

		if (host != null) {
			String portProp = System.getProperty("http.proxyPort");

			if (portProp != null) {
				// A port that is not a number fails class initialisation, because this runs while
				// DEFAULT is being set.
				int port = Integer.parseInt(portProp);
				String ignoreHostsProp = System.getProperty("http.nonProxyHosts");
				Set<String> ignoreHosts = new HashSet<>();
				if (ignoreHostsProp != null) {
					// Entries are separated by a pipe, as in the standard http.nonProxyHosts
					// property.
					ignoreHosts.addAll(Arrays.asList(ignoreHostsProp.split("\\|")));
				}
				String allowHostsProp = System.getProperty("http.allowProxyHosts");
				Set<String> allowHosts = new HashSet<>();
				if (allowHostsProp != null) {
					allowHosts.addAll(Arrays.asList(allowHostsProp.split("\\|")));
				}
				return new HttpProxyConfig(new InetSocketAddress(host, port), ignoreHosts, allowHosts);
			}
		}
		return null;
	}
}
