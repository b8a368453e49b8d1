/*
 * Shows a full-screen update page that starts downloading the new version as soon as it appears
 * and shows the download status. AppUpdateRoute only passes the version data on to
 * AppUpdateScreen. AppUpdateScreen gets an UpdateViewModel, starts its download once and reads the
 * view model's statusText for the status line.
 */
package app.ui.livesrc

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.api.hub.AppVersionData
import app.theme.AppColors
import app.viewmodel.UpdateViewModel

/**
 * 应用版本更新界面
 *
 * @param appVersionData 版本数据
 */
@Composable
fun AppUpdateRoute(appVersionData: AppVersionData) {
    AppUpdateScreen(appVersionData)
}

/**
 * The model default comes from viewModel(), so recompositions reuse the same instance held by the
 * current ViewModelStoreOwner instead of creating a new one.
 */
@Composable
fun AppUpdateScreen(
    appVersionData: AppVersionData = AppVersionData(),
    model: UpdateViewModel = viewModel()
) {
    //进入此页面自动开启下载升级
    LaunchedEffect(Unit){
        // Keyed on Unit, this runs once when the screen enters composition and not on
        // recomposition; it starts again only if the screen leaves and re-enters composition.
        model.downloadUpdate(appVersionData)
    }

    Box (Modifier
        .background(AppColors.pinkLight)
        .fillMaxSize(),
        contentAlignment = Alignment.Center){
        Column(
            Modifier
                .fillMaxSize()
                .padding(20.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally
        ) {
            Image(painter = painterResource(R.drawable.logo),
                  contentDescription="应用LOGO",
                  modifier = Modifier
                      .size(160.dp)
                      .padding(bottom=16.dp))
            Text("进行当前应用版本升级", color= Color.LightGray,fontSize=18.sp)
            Spacer(Modifier.height(20.dp))
            Text(model.statusText.value,color= Color.Gray,fontSize=16.sp)
            Spacer(Modifier.height(200.dp))
        }
    }
}
