/*
 * Three methods, one per receiver kind, with no arguments or result; the host keeps the receivers
 * and their filters itself.
 */
package receiver;

/**
 * A settings host (SantifiJeremi) whose broadcast receivers the settings list registers again
 * before it starts a download or an update; callbacks.ToolbarCallback is the same for GentiAtemori.
 */
public interface ReceiverRegistrar {

    void registerProgressReceiver();

    void registerArchiveReceiver();

    void registerUpdateReceiver();
}
