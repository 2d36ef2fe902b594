package dradelia.jakvid.screenshotcapture.utility;

import android.content.Intent;

import dradelia.hbisoft.hbrecorder.HBRecorder;

/**
 * State shared by the screens, services and receivers: the screenshot service switch, the quick
 * recorder, and the last screen-capture grant.
 */
public class JAKVID_Constants {
    public static boolean isServiceOn = false;
    public static HBRecorder hbRecorder;
    public static Intent dataIntent;
    public static int resultCode;
}
