// Stand-in for Minecraft's ResourceLocationException (not the real game): only what Unique Soul calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
