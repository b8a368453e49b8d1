package app.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Palette as packed Compose colors. Each literal is a 32-bit ARGB int written as a long, so values
 * above Integer.MAX_VALUE stay positive.
 */
public abstract class AppColors {
    /**
     * The stored long is Compose's packed encoding, not the literal itself, so compare it only
     * with other Color values.
     */
    public static final long blue = ColorKt.Color(4278223871L);
    public static final long darkBlueGrey = ColorKt.Color(4281939267L);
    public static final long darkNavy = ColorKt.Color(4279440410L);
    public static final long darkSlate = ColorKt.Color(4280163625L);
    public static final long dullPurple = ColorKt.Color(4284636017L);
    public static final long grey = ColorKt.Color(4287269514L);
    public static final long greyLavender = ColorKt.Color(4291609308L);
    public static final long mauve = ColorKt.Color(4286403168L);
    public static final long nearBlack = ColorKt.Color(4278978584L);
    public static final long orange = ColorKt.Color(4294940672L);
    public static final long pinkLight = ColorKt.Color(4293900488L);
    public static final long purpleLight = ColorKt.Color(4291869951L);
    public static final long purpleMid = ColorKt.Color(4284895396L);
    public static final long redOrange = ColorKt.Color(4292353542L);

    /**
     * The getters return the same constants as the public fields, so both access paths give
     * identical values.
     */
    public static final long getBlue() {
        return blue;
    }

    public static final long getDarkBlueGrey() {
        return darkBlueGrey;
    }

    public static final long getDarkNavy() {
        return darkNavy;
    }

    public static final long getDarkSlate() {
        return darkSlate;
    }

    public static final long getDullPurple() {
        return dullPurple;
    }

    public static final long getGrey() {
        return grey;
    }

    public static final long getGreyLavender() {
        return greyLavender;
    }

    public static final long getMauve() {
        return mauve;
    }

    public static final long getNearBlack() {
        return nearBlack;
    }

    public static final long getOrange() {
        return orange;
    }

    public static final long getPinkLight() {
        return pinkLight;
    }

    public static final long getPurpleLight() {
        return purpleLight;
    }

    public static final long getPurpleMid() {
        return purpleMid;
    }

    public static final long getRedOrange() {
        return redOrange;
    }
}
