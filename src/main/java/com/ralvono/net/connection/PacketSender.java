/*
 * A single background thread drains outgoingQueue. Each Packet is written straight to
 * SessionManager.connection while directSend is true; otherwise it is moved to deferredQueue.
 * Callers enqueue with send from any thread, and the thread must be running for anything to leave
 * outgoingQueue.
 */
package com.ralvono.net.connection;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AzStackUtils;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public final class PacketSender extends Thread {
    public final LinkedBlockingQueue outgoingQueue = new LinkedBlockingQueue();
    public final LinkedBlockingQueue deferredQueue = new LinkedBlockingQueue();
    public static PacketSender getInstance() {
        return InstanceHolder.instance;
     
     }
    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that happen once across threads.
     */
    private static final class InstanceHolder {
        private static final PacketSender instance = new PacketSender();
     
     }
	private PacketSender() {
		super("PacketSenderThread");
	}

	public boolean running = false;

	public final void send(Packet p) {
        p.toString();
        AzStackUtils.prepare();
        
        try {
			// This queue is unbounded, so put does not wait for capacity.
			outgoingQueue.put(p);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Drops pending CALLOUT_INVITE and CALL_INVITE packets from the deferred queue (the body of
	 * PacketSender$1).
	 */
	public final void reconnect() {
		for (Iterator iterator = deferredQueue.iterator(); iterator.hasNext();) {
			Packet packet = (Packet) iterator.next();
			if (packet.type == PacketType.CALLOUT_INVITE.value
					|| packet.type == PacketType.CALL_INVITE.value) {
				// The weakly consistent iterator tolerates this removal during iteration.
				deferredQueue.remove(packet);
			}
		}
	}

	public final void run() {
		// The running flag keeps a second call to run from starting another drain loop.
		if (!running) {
			running = true;
			while (running) {
				try {
					Object migrate = outgoingQueue.take();
					if ((migrate instanceof Packet)) {
						if (SessionManager.directSend) {
							SessionManager.connection
									.sendPacket((Packet) migrate);
						} else {
							// A queued object that is not a Packet is dropped without notice.
							deferredQueue.put(migrate);
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
