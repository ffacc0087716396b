/*
 * Base for Membrane request and response wrappers. Subclasses supply the underlying Message
 * through getMessage, and headers, version and body are read from it. The body bytes, the charset
 * from Content-Type and the decoded text are each computed once and then cached. A later change to
 * the message does not change what these getters return.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.message.HeaderCursor;
import com.zaldarex.proxy.http.message.MessageProxy;
import com.zaldarex.proxy.http.util.Utils;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.Message;

import java.io.IOException;
import java.nio.charset.Charset;

public abstract class MembraneMessageProxy implements MessageProxy {
  private static final Logger logger = LoggerFactory.getLogger(MembraneMessageProxy.class);
	/**
	 * The three caches depend on one another: contentText is decoded from content using
	 * contentCharset, so it is built only after both of those exist.
	 */
	private byte[] content;
	private Charset contentCharset;
	private String contentText;
	
	protected abstract Message getMessage();
  
	@Override
	public String getHTTPVersion() {
		return getMessage().getVersion();
	}

	@Override
	public HeaderCursor getHeaderCursor() {
		return new MembraneHeaderCursor(getHeader());
	}

	@Override
	public String getHeader(String name) {
		return getHeader().getFirstValue(name);
	}

	@Override
	public int getContentLength() {
		return getHeader().getContentLength();
	}

	@Override
	public Charset getContentCharset() {
		if (contentCharset == null) {
			// The charset comes from Utils.getCharset applied to the Content-Type header, and it
			// is worked out once per wrapper.
			contentCharset = Utils.getCharset(getHeader().getContentType());
		}
		return contentCharset;
	}

	@Override
	public byte[] getContent() {
		if (content == null) {
			content = getContent(getMessage());
		}
		return content;
	}

	@Override
	public String getContentText() {
		if (contentText == null) {
			// This uses the String(byte[], Charset) constructor, which replaces bytes that are
			// invalid in that charset instead of throwing.
			contentText = new String(getContent(),getContentCharset());
		}
		return contentText;
	}

  private Header getHeader() {
  	return getMessage().getHeader();
  }
    
  private byte[] getContent(Message message) {
  	byte[] bytes;
		// Only a declared length of exactly 0 skips reading the body. A body that fails to read
		// becomes an empty array, so callers always get a non-null array.
		if (getContentLength() != 0) {
			try {
				bytes = message.getBody().getContent();
			} catch (IOException e) {
				bytes = new byte[0];
        logger.log(Level.WARNING, "Failed to get content of message body: %s", e.getMessage());
			}
		} else {
			bytes = new byte[0];
		logger.log(Level.DEBUG, "Message has no content");
		}
  	return bytes;
  }
	
}
