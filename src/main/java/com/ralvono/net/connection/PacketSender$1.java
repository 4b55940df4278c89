/*
 * Runnable that removes CALLOUT_INVITE and CALL_INVITE packets from a sender's deferred queue,
 * printing any exception instead of throwing it.
 */
package com.ralvono.net.connection;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import java.util.Iterator;

public final class PacketSender$1 implements Runnable {
    final PacketSender sender;
    
    public PacketSender$1(PacketSender packetSender) {
        sender = packetSender;
    }

    @Override
    public final void run() {
        try {
			for (Iterator iterator = sender.deferredQueue
					.iterator(); iterator.hasNext();) {
				Packet packet = (Packet) iterator.next();
				if (packet.type == PacketType.CALLOUT_INVITE.value
						|| packet.type == PacketType.CALL_INVITE.value) {
					// The queue's iterator is weakly consistent, so removing during iteration does
					// not throw ConcurrentModificationException.
					sender.deferredQueue.remove(packet);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
