/*
 * Categories of file, from media kinds through documents, contacts and apps.
 */
package app.copy;

public enum FileType {
    VIDEO,
    PHOTO,
    AUDIO,
    TEXT,
    FILE,
    UNKNOWN,
    DOC,
    CONTACTS,
    PDF,
    EXCEL,
    APP
}
