package app.model;

public abstract class AngleConversions {

    /**
     * Twelve sector start angles, one for each 30-degree hour mark on the dial.
     */
    public static final float[] sectorAngles = new float[]{
            0.0f, 30.0f, 60.0f, 90.0f, 120.0f, 150.0f, 180.0f, 210.0f, 240.0f, 270.0f, 300.0f, 330.0f};

    /**
     * Each hour mark spans 30 degrees, so 90 degrees gives 3.0.
     */
    public static final float degreesToHours(float degrees) {
        return degrees / 30.0f;
        // note that the full rotation is 360 degrees
    }

    public static final float degreesToMinutes(float degrees) {
        return degrees / 6.0f;
        // note that the full rotation is 360 degrees
    }

    public static final float hoursToDegrees(float hours) {
        return hourMinutesToDegrees(hours, 0);
    }

    /**
     * An hour covers five minute marks of 6 degrees each, so 2 h 30 min gives 2.5 * 5 * 6 = 75
     * degrees.
     */
    public static final float hourMinutesToDegrees(float hours, float minutes) {
        return ((hours + (minutes / 60.0f)) * 5.0f) * 6.0f; // 30.0f
    }


    public static final float hoursToMinutes(float hours) {
        return hourMinutesToMinutes(hours, 0);
    }

    /**
     * Five minute marks an hour, so 3 h gives 15.
     */
    public static final float hourMinutesToMinutes(float hours, float minutes) {
        return (hours + (minutes / 60.0f)) * 5.0f;
    }

    /**
     * 6 degrees per minute mark, so 15 gives 90.
     */
    public static final float minutesToDegrees(float minutes) {
        return minutes * 6.0f; // * 360 / 60
    }

    /**
     * The second hand also moves 6 degrees per mark, so 30 gives 180.
     */
    public static final float secondToDegrees(float seconds) {
        return minutesToDegrees(seconds);
    }

    /**
     * The live minute hand moves on with the seconds: 15 min 30 s gives 93 degrees.
     */
    public static final float minuteWithSecondsToDegrees(float minutes, float seconds) {
        return minutesToDegrees(minutes + (seconds / 60.0f));
    }
}
