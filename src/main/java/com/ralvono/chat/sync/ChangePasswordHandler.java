/*
 * Notifies the registered change-password listener that the password was changed on another
 * device. The packet body is never read, and with no listener set nothing happens.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;

public final class ChangePasswordHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {

        if (VStackClient.getInstance().getAzStackChangePasswordListener() != null)
            VStackClient.getInstance().getAzStackChangePasswordListener()
                    .onChangePasswordFromOtherDevice();

    }
}
