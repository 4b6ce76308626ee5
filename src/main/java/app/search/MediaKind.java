/*
 * Three values; their ordinals are IMAGE 0, VIDEO 1 and AUDIO 2.
 */
package app.search;

/**
 * The MediaStore collection a file belongs to. MediaUriResolver switches on the ordinal, so the
 * order image, video, audio must stay.
 */
public enum MediaKind {
    IMAGE,
    VIDEO,
    AUDIO
}
