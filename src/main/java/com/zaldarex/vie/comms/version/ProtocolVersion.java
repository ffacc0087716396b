/*
 * Lists the protocol versions by their string form. toString returns that string, and fromString
 * requires an exact match, so "3" gives VERSION_3 while "VERSION_3" or null gives null.
 */
package com.zaldarex.vie.comms.version;

public enum ProtocolVersion {

    VERSION_1("1"),
    VERSION_2("2"),
    VERSION_3("3"),
    VERSION_4("4"),
    VERSION_5("5");
	public static final ProtocolVersion CURRENT_VERSION = VERSION_5;

    public static final String PROTOCOL_VERSION_HEADER_NAME = "X-ProtocolVersion";
	private final String version;
	
	ProtocolVersion(String version){
		this.version = version;
	}
	
	public static ProtocolVersion fromString(String version) {
		for (ProtocolVersion protocolVersion : values()) {
			if(protocolVersion.toString().equals(version)){
				return protocolVersion;
			}
		}
		return null;
	}
	
	@Override
	public String toString(){
		return this.version;
	}
}
