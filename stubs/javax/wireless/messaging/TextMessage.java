package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's text message (see Message): only the members GameData calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
