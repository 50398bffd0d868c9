package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not provide: only the
 * members GameData calls. No implementation exists, and MicroEmulator's Connector.open("sms://...")
 * throws ConnectionNotFoundException, so sending fails as on a phone without the service.
 */
public interface Message {
    void setAddress(String address);
}
