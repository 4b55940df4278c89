package com.ralvono.net.connection;

import com.ralvono.net.packet.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Frames are 2 marker bytes, a 2-byte length, a 2-byte type, then length bytes of body, all read
 * big-endian.
 */
public abstract class PacketHandlerBase {

	// Dispatch a packet for processing
	public final void dispatch(Packet p, SocketThread socket) {
		this.onPacket(p, socket);
	}

	// Process a packet
	protected abstract void onPacket(Packet p, SocketThread socket);


	protected abstract void onConnected();

	protected abstract void onDisconnected();
	
	// Run through the buffer and process packets
	protected final void parseStream(SocketThread socket, ByteBuffer buffer) {

		// Only whole packets are consumed. A partial header or body is left in the buffer so the
		// caller can compact it and append the next read.
		while (buffer.remaining() > 0) {
			// 6 bytes is the smallest frame: marker, length and type with no body.
			if (buffer.remaining() >= 6) {
				// Mark where we are in the buffer in case of insufficient
				// buffer contents requiring a reset
				((Buffer) buffer).mark();

				// Parse the packet header
				// Skip the two header marker bytes
				buffer.get(new byte[2]);

				// Get the length of the packet
				short length = buffer.getShort();

				// Get the packet type
				short packetType = buffer.getShort();

				// Prepare the packet instance to be filled with data
				Packet p = new Packet(packetType);

				// If there is data required to complete the packet, take that
				// from the buffer as well
				if (length > 0) {
					// A length of zero or less skips the body, and the packet is dispatched
					// without data.
					if (buffer.remaining() >= length) {
						// Create a byte array to hold the actual data
						byte[] data = new byte[length];

						// Read the data from the buffer if there is some
						if (length > 0) {
							buffer.get(data);
						}

						p.setData(data);
					} else {
						((Buffer) buffer).reset();
						// Wait for the rest of the packet
						return;
					}
				}

				// Dispatch the packet for processing
				this.dispatch(p, socket);
			} else {
				return;
			}

		}
	}
}
