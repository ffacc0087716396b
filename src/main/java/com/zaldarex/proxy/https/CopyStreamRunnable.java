/*
 * Pumps bytes from one stream to another on whatever thread runs it, flushing after each chunk,
 * until end of stream, an IOException or an interrupt. It then closes the output and the input,
 * ignoring any close errors.
 */
package com.zaldarex.proxy.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies everything read from an input stream to an output stream, closing both when done.
 */
public class CopyStreamRunnable implements Runnable {

	private final InputStream m_in;
	private final OutputStream m_out;
	
	public CopyStreamRunnable(InputStream in, OutputStream out) {
		m_in = in;
		m_out = out;
	}
	
	public void run() {		
		final byte[] buffer = new byte[4096];
        short idle = 0;
		
		try {
            int bytesRead;
            while (-1 != (bytesRead = m_in.read(buffer, 0, buffer.length))) {
                if (bytesRead == 0) {
                    idle++;
                } else {
                    m_out.write(buffer, 0, bytesRead);
                    m_out.flush();
                    idle = 0;
                }
                
                // A zero-byte read counts as idle and sleeps max(idle*200, 2000) ms, so the first
                // idle read waits 2000 ms and the fifteenth waits 3000 ms. Any data received
                // resets the count.
                if (idle > 0) { // back off while the stream yields no data
                    Thread.sleep(Math.max(idle * 200, 2000));
                }
            }
		}
		catch (IOException e) {
		}
		catch (InterruptedException e) {
		}
		finally {
			try {
				m_out.close();
			}
			catch (IOException e) {				
			}
			try {
				m_in.close();
			}
			catch (IOException e) {				
			}			
		}		
	}

}
