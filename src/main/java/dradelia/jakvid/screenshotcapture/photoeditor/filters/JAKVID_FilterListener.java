/*
 * Callback through which a filter picker reports the filter the user tapped.
 */
package dradelia.jakvid.screenshotcapture.photoeditor.filters;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface JAKVID_FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
