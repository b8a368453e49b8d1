package app.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.SystemFontFamily;
import androidx.compose.ui.unit.TextUnitKt;

public abstract class AppTypography {

    public static final Typography typography;

    static {
        // Built once at class load; bodyLarge uses the platform default family at normal weight.
        SystemFontFamily family = FontFamily.Companion.getDefault();
        FontWeight normal = FontWeight.Companion.getNormal();
        long fontSize = TextUnitKt.getSp(16);
        long lineHeight = TextUnitKt.getSp(24);
        long letterSpacing = TextUnitKt.getSp(0.5d);
        TextStyle bodyLarge = new TextStyle(0L, fontSize, normal, null, null, family, null, letterSpacing, null, null,
                null, 0L, null, null, null, 0, 0, lineHeight, null, null, null, 0, 0, null, 16645977, null);
        // Only bodyLarge is customized; the other styles keep the Material defaults
        typography = new Typography(null, null, null, null, null, null, null, null, null, bodyLarge, null, null, null,
                null, null, 32255, null);
    }

    public static final Typography getTypography() {
        return typography;
    }
}
