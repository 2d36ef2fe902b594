/*
 * Replacement for the outside screen-recorder library's listener, written from the app's callers.
 */
package dradelia.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
