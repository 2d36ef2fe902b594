package dradelia.jakvid.screenshotcapture.photoeditor.tools;

/**
 * Kinds of editing action a tool row can select.
 */
public enum JAKVID_ToolType {
    BRUSH,     // draw anything
    TEXT,     // add texts on image
    ERASER,   // erase brush strokes
    FILTER,  // apply photo filters
    EMOJI,  // add emojis on image
    STICKER // add stickers on image
}
