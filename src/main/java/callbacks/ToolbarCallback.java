/*
 * There is one method per receiver, so the settings list can ask its host to register each
 * receiver again.
 */
package callbacks;

/**
 * A settings host (GentiAtemori) whose broadcast receivers the settings list registers again
 * before it starts a download or an update; receiver.ReceiverRegistrar is the same for SantifiJeremi.
 */
public interface ToolbarCallback {

    void registerSpeechReceiver();

    void registerPlaybackReceiver();

    void registerArchiveReceiver();
}
