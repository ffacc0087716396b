/*
 * Works out the total byte length of a FIX message from its leading bytes by feeding them one at a
 * time into a small state machine. Each States constant decides what a byte means and calls back
 * into the anonymous Context, which holds the current state, a byte stack for the tag or value
 * being read, a count of header bytes seen and the parsed BodyLength. Once BodyLength is known,
 * getMessageLength returns header count plus body length plus the fixed checksum field length.
 */
package com.zaldarex.proxy.tcp.fix.impl;

import java.util.Arrays;

/**
 * State machine for parsing FIX messages to determine their length.
 */
public class FIXMessageLengthParser  {

	private static final byte[] CheckSumTag = new byte[] {49, 48};
	/**
	 * Works out to 2 + 1 + 3 + 1 = 7 bytes, added after the body.
	 */
	private static final int CHECKSUM_FIELD_LENGTH = CheckSumTag.length + 1 + 3 +1;
	
	
	/**
	 * Created once and never reset, so one parser follows one message and every byte from every
	 * call is counted; passing the same bytes twice counts them twice.
	 */
	private Context context = new Context() {
		
		private State currentState = States.READING_TAG;
		private byte[] stack = new byte[4];
		private int stackIndex = 0;
		private int bodyLength = -1;
		private int headerLength = 0;
		
		@Override
		public void read(byte b) {
			currentState.read(b, this);
		}

		@Override
		public void setState(State newState) {
			currentState = newState;
		}
		
		@Override
		public void push(byte b) {
			if(stackIndex == stack.length) {
				stack = Arrays.copyOf(stack, stack.length * 2);
			}
			stack[stackIndex] = b;
			stackIndex++;
		}
		
		@Override
		public void setBodyLength(int bodyLength) {
			this.bodyLength = bodyLength;
		}
		
		@Override
		public int getBodyLength() {
			return bodyLength;
		}

		@Override
		public byte[] drain() {
			if(stackIndex > 0) {
				byte[] result = new byte[stackIndex];
				int i = 0;
				while(stackIndex > 0) {
					stackIndex--;
					result[i] = stack[stackIndex];
					i++;
				}
				return result; 
			} else {
				return new byte[0];
			}
		}
		
		@Override
		public void incrementHeaderLength() {
			headerLength++;
		}
		
		@Override
		public int getHeaderLength() {
			return headerLength;
		}
	};
	
	/**
	 * Returns -1 if length could not be determined from the provided array.
	 */
	public int getMessageLength(byte[] bytes) {
		
		for(byte b : bytes) {
			context.read(b);
			if(context.getBodyLength() != -1) {
				// For 8=FIX.4.2<SOH>9=65<SOH>, fifteen bytes are counted up to the SOH after 65,
				// giving 15 + 65 + 7 = 87; the sum is done in long so it can be range-checked.
				long length = (long) context.getHeaderLength() + context.getBodyLength() + CHECKSUM_FIELD_LENGTH;
				if(length > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("FIX message length out of range: " + length);
				}
				return (int) length;
			}
		}
		
		return -1;
	}
	
	private interface Context {
		
		void read(byte b);
		
		void setBodyLength(int bodyLength);
		
		int getBodyLength();
		
		int getHeaderLength();
		
		void incrementHeaderLength();
		
		void setState(State state);
		
		void push(byte b);
		
		byte[] drain();
	}

	private interface State {
		
		final byte EQ = 61;
		final byte SOH = 1;
		final byte[] BodyLengthTag  = new byte[] {57};

		void read(byte b, Context c);
	}

	private enum States implements State {

		READING_TAG {
			@Override
			public void read(byte b, Context c) {
				// Every byte up to and including the SOH that ends the BodyLength value is counted
				// as header, whichever state reads it.
				c.incrementHeaderLength();
				if(b == EQ) {
					byte[] tagBytes = reverse(c.drain());
					if(Arrays.equals(BodyLengthTag, tagBytes)) {
						c.setState(READING_BODY_LENGTH_VALUE);
					} else {
						c.setState(SKIPPING_TO_NEXT_TAG);
					}	
				} else {
					c.push(b);
				}
			}
		},
		
		SKIPPING_TO_NEXT_TAG {
						
			@Override
			public void read(byte b, Context c) {
				c.incrementHeaderLength();
				if(b == SOH) {
					c.setState(READING_TAG);
				}

			}
		},
		
		READING_BODY_LENGTH_VALUE {
			
			@Override
			public void read(byte b, Context c) {
				c.incrementHeaderLength();
				if(b == SOH) {
					byte[] valueBytes = reverse(c.drain());
					String valueString = new String(valueBytes);
					// An empty value or any byte outside 0-9, such as a sign, throws here; a digit
					// string too large for an int still makes parseInt throw.
					if(valueBytes.length == 0) {
						throw new NumberFormatException("Empty BodyLength value");
					}
					for(byte v : valueBytes) {
						if(v < '0' || v > '9') {
							throw new NumberFormatException("Invalid BodyLength value: " + valueString);
						}
					}
					c.setBodyLength(Integer.parseInt(valueString));
				} else {
					c.push(b);
				}	
			}
		};

		private static byte[] reverse(byte[] bytes) {
			
			if(bytes.length == 0) {
				return new byte[0];
			} else if (bytes.length == 1) {
				return new byte[] {bytes[0]};
			} else {				
				byte[] reversed = new byte[bytes.length];
				for(int i = 0; i < reversed.length; i++) {
					reversed[i] = bytes[bytes.length - 1 - i];
				}

				return reversed;
			}
		} 
		
		
	}
	


}
