package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120's message connection (see Message): only the members GameData calls.
 * Nothing implements it, because MicroEmulator's Connector.open("sms://...") throws
 * ConnectionNotFoundException (an IOException) before a connection exists.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
