/*
 * These are the callbacks JAKVID_HomeWatcher makes for the two reasons it recognises.
 */
package dradelia.jakvid.screenshotcapture;

public interface JAKVID_OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
