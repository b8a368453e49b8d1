/*
 * Holds the register title and button caption renderers as stored composable lambdas, so they can
 * be passed as slot content; the button lambda forwards its RowScope receiver.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * 注册页中使用的可组合 lambda：标题文字与按钮文字
 */
object AccountRegisterSingletons {
    val registerTitleLambda: @Composable ()-> Unit = { AccountRegisterTitle.renderTitle() }
    val registerButtonLambda: @Composable RowScope.()-> Unit = { AccountRegisterButtonLabel.renderButtonLabel(this) }
}
