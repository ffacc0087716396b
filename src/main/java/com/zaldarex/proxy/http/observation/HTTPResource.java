/*
 * Describes the destination of an HTTP request as a resource with scheme, host, port and path
 * properties under an "http" prefix, always listed in that order. It can also flag itself for
 * exclusion when the extension of its path matches the "extension" pattern.
 */
package com.zaldarex.proxy.http.observation;

import com.zaldarex.proxy.http.message.RequestProxy;
import com.zaldarex.vie.comms.observation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class HTTPResource extends Resource {
	
	public HTTPResource(RequestProxy request, String scheme) {
		addContextTermMapping("http", "http://jazz.net/ns/qm/rtcp/intercept/http#");
		addProperty("http:scheme", scheme);
		addProperty("http:host", request.getDestinationHost());
		addProperty("http:port", request.getDestinationPort().toString());
		addProperty("http:path", request.getDestinationPath());
	}

	@Override
	protected List<String> getPropertyOrder() {
		List<String> order = new ArrayList<String>();
		order.add("http:scheme");
		order.add("http:host");
		order.add("http:port");
		order.add("http:path");
		return order;
	}

	@Override
	public boolean shouldExclude(Map<String, Pattern> excludes) {
		String path = getProperties().get("http:path");
		if (path == null) return false;
		Pattern pattern = excludes.get("extension");
		if (pattern == null) return false;
		int dotIndex = path.lastIndexOf('.');
		// A path with no dot, or with its only dot first, has no extension; for "/img/logo.PNG"
		// the text after the last dot becomes "png" and must match the whole pattern.
		if (dotIndex <= 0) return false;
		String ext = path.substring(dotIndex + 1).toLowerCase();
		return pattern.matcher(ext).matches();
	}
}
