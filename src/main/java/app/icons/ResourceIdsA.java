/*
 * Holds integer resource ids as static fields that callers read by name. resourceA through
 * resourceZ are 26 consecutive values, 2131034202 to 2131034227, and resourceCapA continues at
 * 2131034228. The fields are not final, so they are not compile-time constants and any code can
 * reassign them.
 */
package app.icons;

/* Resource ids. */
public abstract class ResourceIdsA {
    public static int resourceCapA = 2131034228;
    public static int resourceCapB = 2131034229;
    public static int resourceCapC = 2131034230;
    public static int resourceCapD = 2131034231;
    public static int resourceCapE = 2131034232;
    /**
     * resourceCapE is 2131034232 and resourceCapF is 2131034234, so the Cap series skips one value
     * and an id cannot be found by adding an offset to resourceCapA.
     */
    public static int resourceCapF = 2131034234;
    public static int resourceCapG = 2131034235;
    public static int resourceCapH = 2131034236;
    public static int resourceCapI = 2131034237;
    public static int resourceA = 2131034202;
    public static int resourceB = 2131034203;
    public static int resourceC = 2131034204;
    public static int resourceD = 2131034205;
    public static int resourceE = 2131034206;
    public static int resourceF = 2131034207;
    public static int resourceG = 2131034208;
    public static int resourceH = 2131034209;
    public static int resourceI = 2131034210;
    public static int resourceJ = 2131034211;
    public static int resourceK = 2131034212;
    public static int resourceL = 2131034213;
    public static int resourceM = 2131034214;
    public static int resourceN = 2131034215;
    public static int resourceO = 2131034216;
    public static int resourceP = 2131034217;
    public static int resourceQ = 2131034218;
    public static int resourceR = 2131034219;
    public static int resourceS = 2131034220;
    public static int resourceT = 2131034221;
    public static int resourceU = 2131034222;
    public static int resourceV = 2131034223;
    public static int resourceW = 2131034224;
    public static int resourceX = 2131034225;
    public static int resourceY = 2131034226;
    public static int resourceZ = 2131034227;
}
