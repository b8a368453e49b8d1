/*
 * Ten resource ids, resourceGroupDA through resourceGroupDJ, held as consecutive values 2131492864
 * to 2131492873 in non-final static fields, so readers see whatever value was last assigned.
 */
package app.icons;

/* Resource ids. */
public abstract class ResourceIdsB {
    public static int resourceGroupDA = 2131492864;
    public static int resourceGroupDB = 2131492865;
    public static int resourceGroupDC = 2131492866;
    public static int resourceGroupDD = 2131492867;
    public static int resourceGroupDE = 2131492868;
    public static int resourceGroupDF = 2131492869;
    public static int resourceGroupDG = 2131492870;
    public static int resourceGroupDH = 2131492871;
    public static int resourceGroupDI = 2131492872;
    public static int resourceGroupDJ = 2131492873;
}
