/*
 * Holds resource identifiers as public, non-final static ints, so any code can read or reassign
 * them: six are fixed numbers and three are read from R.array for audio, image and video
 * extensions.
 */
package vault.timerlock;

public abstract class ArrayIds {
    public static int fileExtApps = 2130903040;
    public static int fileExtAudio = 2130903041;
    public static int fileExtContacts = 2130903042;
    public static int fileExtDocuments = 2130903043;
    public static int fileExtImages = 2130903045;
    public static int fileExtVideos = 2130903046;
    public static int audioExtensions = R.array.audio_extensions;
    public static int imageExtensions = R.array.image_extensions;
    public static int videoExtensions = R.array.video_extensions;
}
