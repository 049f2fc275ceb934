/*
 * Holds one download's url, file name, folder, sizes, progress, speed and status code, together
 * with the label strings shown for each state. Because it is Serializable, the whole object with
 * all these fields can be put into an Intent extra. Several getters and setters are second names
 * for the same field, so code may read a value under a different name than the one it was written
 * under.
 */
package app.model;

import java.io.Serializable;

/**
 * One download, passed to DownloadService and back in its broadcasts. Status codes: 7 pending,
 * 2 downloading, 3 paused (interrupted or failed), 4 completed, 6 stopped, 8 removed by the user.
 */
public class DownloadEntry implements Serializable {
    // The downloading text is also the action of the service's local broadcasts.
    public static final String DOWNLOADING_TEXT = "Downloading";
    /**
     * Each state has a status text and a button label; pending and downloading both show "Pause".
     */
    public static final String DOWNLOADING_BUTTON = "Pause";
    public static final String PENDING_TEXT = "Pending";
    public static final String PENDING_BUTTON = "Pause";
    public static final String STOPPED_TEXT = "Stopped";
    public static final String STOPPED_BUTTON = "Restart";
    public static final String COMPLETED_TEXT = "Completed";
    public static final String COMPLETED_BUTTON = "Done";
    public static final String ERROR_TEXT = "Paused";
    public static final String ERROR_BUTTON = "Resume";

    // Row texts by status code.
    public static final String actionText1 = "Restart";
    /**
     * The number in each name is the status code: code 3 shows "Paused" with "Resume", and code 4
     * has only an info text. Codes 1 and 5 get their own labels here, "Failed" with "Restart" and
     * "Queued" with "Wait".
     */
    public static final String actionText2 = DOWNLOADING_BUTTON;
    public static final String actionText3 = ERROR_BUTTON;
    public static final String actionText5 = "Wait";
    public static final String actionText6 = STOPPED_BUTTON;
    public static final String actionText7 = PENDING_BUTTON;
    public static final String infoText1 = "Failed";
    public static final String infoText2 = DOWNLOADING_TEXT;
    public static final String infoText3 = ERROR_TEXT;
    public static final String infoText4 = COMPLETED_TEXT;
    public static final String infoText5 = "Queued";
    public static final String infoText6 = STOPPED_TEXT;
    public static final String infoText7 = PENDING_TEXT;

    /**
     * Returned by both getId and getDownloadId.
     */
    private int id;
    private String url;
    private String fileName;
    private String folder;
    /**
     * setTotalSize and setSize both write this number, while sizeText holds the size as display
     * text.
     */
    private long totalSize;
    private int progress;
    private String speed;
    private String sizeText;
    /**
     * Starts at 0, which is not one of the codes above until setStatus is called.
     */
    private int status;

    public int getId() {
        return id;
    }

    public int getDownloadId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * getName, getTitle and getFileName all return the same fileName field.
     */
    public String getName() {
        return fileName;
    }

    public String getTitle() {
        return fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSizeText() {
        return sizeText;
    }

    /**
     * Returns the text form, unlike setSize, which writes the numeric totalSize.
     */
    public String getSize() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public void setDisplaySize(String sizeText) {
        this.sizeText = sizeText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
