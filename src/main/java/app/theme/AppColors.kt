package app.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette as Compose colors. Each literal is a 32-bit ARGB int written as a long, so values
 * above Integer.MAX_VALUE stay positive.
 */
object AppColors {
    val blue = Color(4278223871L)
    val darkBlueGrey = Color(4281939267L)
    val darkNavy = Color(4279440410L)
    val darkSlate = Color(4280163625L)
    val dullPurple = Color(4284636017L)
    val grey = Color(4287269514L)
    val greyLavender = Color(4291609308L)
    val mauve = Color(4286403168L)
    val nearBlack = Color(4278978584L)
    val orange = Color(4294940672L)
    val pinkLight = Color(4293900488L)
    val purpleLight = Color(4291869951L)
    val purpleMid = Color(4284895396L)
    val redOrange = Color(4292353542L)
}
