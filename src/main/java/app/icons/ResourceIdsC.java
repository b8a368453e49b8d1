/*
 * Eleven resource ids held in non-final static fields. EA and EB are consecutive, EC through EJ
 * are consecutive, and EK stands far apart, so no id can be derived from another by offset.
 */
package app.icons;

/* Resource ids. */
public abstract class ResourceIdsC {
    public static int resourceGroupEA = 2131558402;
    public static int resourceGroupEB = 2131558403;
    public static int resourceGroupEC = 2131558408;
    public static int resourceGroupED = 2131558409;
    public static int resourceGroupEE = 2131558410;
    public static int resourceGroupEF = 2131558411;
    public static int resourceGroupEG = 2131558412;
    public static int resourceGroupEH = 2131558413;
    public static int resourceGroupEI = 2131558414;
    public static int resourceGroupEJ = 2131558415;
    public static int resourceGroupEK = 2131558518;
}
