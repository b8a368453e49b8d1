/*
 * Renders a license registration screen in which the user types a key and submits it for
 * activation through LicenseViewModel. The text field is controlled: it displays
 * viewModel.licenseInput.value, and every keystroke is written back there through onInputChanged.
 * The button calls activateLicense() with no argument. Meanwhile a LaunchedEffect collects
 * viewModel.messages into a ToastCollector for as long as the screen is composed, so messages the
 * view model emits are shown as Toasts. The placeholder and button content are taken from lambdas
 * held in AccountRegisterSingletons.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.LicenseViewModel
import com.quavario.omegastudio.R

/**
 * Entry point that takes no arguments, so the screen falls back to its default view model.
 */
@Composable
fun AccountRegisterRoute() {
    AccountRegisterScreen()
}

/**
 * The default viewModel() fetches the instance from the nearest ViewModelStoreOwner, so the same
 * view model is reused across recompositions; a caller can pass its own instead.
 */
@Composable
fun AccountRegisterScreen(
    viewModel: LicenseViewModel = viewModel()
) {
    // --- 核心业务逻辑区 (Logic Section) ---

    // 1. 用户状态管理：监听输入框内容的变化
    fun onInputChanged(newVal: String) {
        // Because the field shows only licenseInput.value, typed text appears only after this
        // write stores it.
        viewModel.licenseInput.value = newVal
    }

    // 2. 事件处理：用户点击注册按钮
    fun onSubmitRegistration() {
        // 调用 ViewModel 中的激活方法
        viewModel.activateLicense()
    }

    // 3. 环境初始化：获取 Android Context 用于显示 Toast 提示
    val currentContext = LocalContext.current

    // 4. 响应式数据流处理：监听 ViewModel 抛出的系统提示信息
    // 当收到消息时，触发 Toast 显示
    LaunchedEffect(Unit) {
        // Keyed on Unit, this starts once on entering composition and is cancelled on leaving, and
        // it keeps the context captured at that point. It runs on the composition's main-thread
        // context, which Toast needs. ToastCollector acts only on String or ShowToast values and
        // ignores any other type.
        viewModel.messages.collect(ToastCollector(currentContext))
    }

    // --- 界面渲染层 (UI Section) ---

    Box(
        // 4. 基础布局容器：作为页面最底层的填充背景
        modifier = Modifier
            .background(AppColors.pinkLight) // 4-1. 设置背景色
            .fillMaxSize(),                  // 4-2. 占满整个屏幕
        contentAlignment = Alignment.Center  // 4-3. 默认内容居中
    ) {
        // The trailing spacer counts toward the centred height. Content is 150+60+50+50+200 =
        // 510dp, so the visible items sit 100dp above true centre.
        Column(
            // 5. 垂直排版容器：管理 Logo、输入框和按钮的纵向排列
            modifier = Modifier
                .fillMaxSize() // 5-1. 占满父容器空间
                .padding(40.dp), // 5-2. 设置 40dp 的内部边距
            verticalArrangement = Arrangement.Center, // 5-3. 垂直居中
            horizontalAlignment = Alignment.CenterHorizontally // 5-4. 水平居中
        ) {
            // Fixed 150dp square logo.
            Image(
                painter = painterResource(id = R.drawable.logo), // 应用 Logo
                contentDescription = "应用LOGO",
                modifier = Modifier.size(150.dp)
            )
            // Padding is applied after height(60.dp), so it sits inside those bounds and the drawn
            // field is 52dp tall. singleLine keeps Enter from inserting a newline.
            TextField(
                // 核心绑定：通过 ViewModel 的状态实时更新 TextField 显示的文本，并监听用户输入
                value = viewModel.licenseInput.value,
                onValueChange = { onInputChanged(it) }, // 监听输入变化并通知 VM
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(4.dp),
                // 输入文字样式：设置白色字体
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 1.2.sp
                ),
                // 提示文字：当输入框为空时显示的引导文案
                placeholder = AccountRegisterSingletons.registerTitleLambda,
                // 输入框配色方案
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White, // 聚焦时文字颜色
                    unfocusedTextColor = Color.White, // 未聚焦文字颜色
                    disabledTextColor = Color.DarkGray, // 禁用时文字颜色
                    focusedContainerColor = AppColors.purpleMid, // 聚焦时背景填充
                    unfocusedContainerColor = AppColors.purpleMid, // 未聚焦背景填充
                    disabledContainerColor = AppColors.purpleMid, // 禁用态背景
                    focusedIndicatorColor = Color.Transparent, // 聚焦底部线条颜色
                    unfocusedIndicatorColor = Color.Transparent, // 未聚焦底部线条
                    disabledIndicatorColor = Color.Transparent, // 禁用底部线条
                ),
                // 形状：4dp 圆角
                shape = RoundedCornerShape(4.dp),
                singleLine = true, // 限制单行输入
                maxLines = 1 // 最大行数限制
            )
            // Gap between the input field and the button.
            Spacer(modifier = Modifier.height(50.dp))
            // The button is always enabled, so activateLicense() can run while licenseInput is
            // empty. The typed key reaches the view model only through licenseInput.
            Button(
                // 点击注册按钮：触发激活逻辑
                onClick = { onSubmitRegistration() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.grey
                ),
                content = AccountRegisterSingletons.registerButtonLambda
            )
            // Bottom filler that shifts the centred group upward.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}
