/*
 * Holds a subject URI and a list of rel and href links, where add builds each stored href by
 * prefixing it with the subject.
 */
package com.zaldarex.vie.comms.auth;

import java.util.List;
import java.util.Vector;

public class AuthServiceRefs {
	public String subject;
	public List<AuthServiceRef> links;

	public AuthServiceRefs() {
		links = new Vector<AuthServiceRef>();
	}

	public AuthServiceRefs(String root_uri) {
		links = new Vector<AuthServiceRef>();
		this.subject = root_uri;
	}

	public void add(String rel, String href) {
		// Plain concatenation, so subject "auth" and href "/discovery" give "auth/discovery". The
		// subject must be set, by the one-argument constructor or setSubject, before add is
		// called.
		links.add(new AuthServiceRef(rel, subject + href));
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<AuthServiceRef> getLinks() {
		return links;
	}

	public void setLinks(Vector<AuthServiceRef> links) {
		this.links = links;
	}
}
