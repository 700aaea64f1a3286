package dev.caldevik.core;

/** Whoever runs a command: a player or the console. */
public interface Sender {

    boolean hasPermission(String permission);

    /** Sends a message with legacy colour codes. */
    void sendMessage(String message);
}
