/*
 * Picks the app's entry screen from session updates and startup checks. onCreate shows the launch
 * screen and feeds SessionManager's lastUpdate versions, through SessionVersionCollector, into
 * applySessionInfo, which chooses the splash, home, update or launch screen. onResume, and any
 * activity result with a launch-permission request code, run checkPermissionsAndStart: it starts
 * LiveService, requests the first missing permission group, then the overlay permission, and
 * finally refreshes the session update time. Both suspend entry points hold sessionMutex, so a
 * session apply and a permission pass never interleave. onStart binds LiveService and onStop
 * unbinds it.
 */
package com.quavario.omegastudio

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.currentComposer
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import app.audio.service.SessionManager
import app.audio.util.LoggerAware
import app.device.CloudManager
import app.device.UpdateChecker
import app.icons.ComposableSingletons
import app.theme.OmegaStudioTheme
import app.ui.livesrc.AppUpdateRoute
import app.ui.livesrc.LaunchRoute
import com.quavario.omegastudio.model.LaunchPermission
import com.quavario.omegastudio.model.LaunchScreenState
import com.quavario.omegastudio.model.SessionInfo
import com.quavario.omegastudio.model.api.hub.AppVersionData
import com.quavario.omegastudio.service.LiveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainActivity : ComponentActivity(), LoggerAware {
    /**
     * Highest session data version applied so far. applySessionInfo drops any lower version but
     * applies an equal one again.
     */
    private var appliedDataVer: Long = 0L

    /**
     * Set from the LocalBinder when the service connects and cleared when it disconnects.
     */
    private var liveService: LiveService? = null
    private var bound = false
    /**
     * Checked in list order, and the first group with an ungranted permission is the one
     * requested. minSdkVer and maxSdkVer bound the SDK levels a group applies to, and a value of 0
     * or less means no bound. For example, the storage group is skipped above S_V2, and the
     * notification and media groups are skipped below TIRAMISU. The request codes also decide
     * which activity results restart the checks.
     */
    private val launchPermissions = listOf(
        LaunchPermission("通知权限", 1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), minSdkVer = Build.VERSION_CODES.TIRAMISU),
        LaunchPermission("媒体权限", 1002, arrayOf(
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
        ), minSdkVer = Build.VERSION_CODES.TIRAMISU),
        LaunchPermission("存储权限", 2001, arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE), maxSdkVer = Build.VERSION_CODES.S_V2),
        LaunchPermission("摄像头权限", 3001, arrayOf(Manifest.permission.CAMERA)),
        LaunchPermission("麦克风权限", 3003, arrayOf(Manifest.permission.RECORD_AUDIO))
    )
    /**
     * Serializes applySessionInfo and checkPermissionsAndStart. Neither calls the other, which
     * matters because Mutex is not reentrant.
     */
    private val sessionMutex = Mutex()

    private val serviceConnection = object :ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val localBinder = binder as LiveService.LocalBinder
            liveService = localBinder.service
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
            liveService = null
        }
    }

    /**
     * Screen choice runs in a fixed order. An empty endpointId shows the splash. A positive
     * expirationTime shows home while it is in the future, otherwise the launch screen with code
     * 460. Any other session goes on to the version check and login. For example, an endpoint with
     * expirationTime 0 reaches UpdateChecker.
     */
    suspend fun applySessionInfo(dataVer: Long, sessionInfo: SessionInfo) {
        sessionMutex.withLock {
            // Ignore session updates older than the last applied one
            if (this.appliedDataVer > dataVer) return
            // Stored before any branch, so the version counts as applied even if the fetch or
            // login below fails.
            this.appliedDataVer = dataVer
            logger.info("applySessionInfo=[{}]", sessionInfo)
            if (sessionInfo.endpointId.isEmpty()) {
                showSplashUi()
                return
            }
            if (sessionInfo.expirationTime > 0L) {
                if (sessionInfo.expirationTime > System.currentTimeMillis()) {
                    showHomeUi()
                } else {
                    showLaunchUi(
                        LaunchScreenState(
                            460, "当前许可证[${sessionInfo.licenseNo}]已经过期"
                        )
                    )
                }
                return
            }
            // These network calls suspend while sessionMutex is held, so a pending permission pass
            // waits until the fetch and login finish.
            val appVerData = UpdateChecker.getInstance().fetchLatestVersion()
            val currentVerNum = MainApp.getSettings().versionNumber
            logger.info("applySessionInfo appVerData=[{}]", appVerData)
            if (appVerData.verNumber > currentVerNum) {
                showAppUpdateUi(appVerData)
            } else {
                // Shown before the login so that this state is visible while requestAccountLogin
                // suspends. On code 200 it stays until another screen replaces it.
                showLaunchUi(LaunchScreenState(110, "正在连接到云服务,请稍候..."))
                val loginResult = CloudManager.getInstance().requestAccountLogin()
                if (loginResult.code != 200) {
                    showLaunchUi(LaunchScreenState(loginResult.code,loginResult.msg))
                }
            }
        }
    }

    /**
     * Does one step per call. A missing group triggers a permission request, and a missing overlay
     * permission opens system settings. The next onResume or matching activity result repeats the
     * pass and continues from where it stopped. LiveService is started on every pass, before any
     * check.
     */
    suspend fun checkPermissionsAndStart() {
        sessionMutex.withLock {
            startLiveService()
            val targetRequestCode = findPendingPermissionRequest()
            if (targetRequestCode > 0) {
                requestPermissionByCode(targetRequestCode)
            } else {
                // Reached only when no applicable permission group is missing.
                if (!Settings.canDrawOverlays(this)) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        "package:$packageName".toUri()
                    )
                    startActivity(intent)
                } else {
                    val sessionManager = SessionManager.getInstance()
                    sessionManager.refreshUpdateTime()
                }
            }
        }

    }

    /**
     * Each show method replaces the whole content tree with a single route.
     */
    fun showSplashUi() {
        this.setContent {
            ComposableSingletons.themedRegisterRoute.invoke(currentComposer, 0)
        }
    }

    fun showAppUpdateUi(appVersionData: AppVersionData) {
        this.setContent {
            OmegaStudioTheme {
                AppUpdateRoute(appVersionData)
            }
        }
    }

    fun showLaunchUi(state: LaunchScreenState = LaunchScreenState()) {
        this.setContent {
            OmegaStudioTheme {
                LaunchRoute(state)
            }
        }
    }

    fun showHomeUi() {
        this.setContent {
            ComposableSingletons.themedMainRoute.invoke(currentComposer, 0)
        }
    }


    /**
     * Any exception is logged and swallowed, so the permission checks that follow still run.
     */
    fun startLiveService() {
        try {
            startForegroundService(Intent(this, LiveService::class.java))
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    /**
     * Returns the request code of the first applicable group with an ungranted permission. It
     * returns 0 when all are granted or when a check throws. For example, on SDK 33 with
     * notifications granted but READ_MEDIA_IMAGES denied, it returns 1002.
     */
    fun findPendingPermissionRequest(): Int {
        try {
            for (launchPermission in launchPermissions) {
                var sdkPermitted = true
                if (launchPermission.minSdkVer > 0 && Build.VERSION.SDK_INT < launchPermission.minSdkVer) {
                    sdkPermitted = false
                }
                if (launchPermission.maxSdkVer > 0 && Build.VERSION.SDK_INT > launchPermission.maxSdkVer) {
                    sdkPermitted = false
                }
                if (!sdkPermitted) {
                    continue
                }
                for (permission in launchPermission.requestPermissions) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            permission
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return launchPermission.requestCode
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(e.stackTraceToString())
        }
        return 0
    }

    /**
     * Only request codes from launchPermissions restart the pass, and the loop stops at the first
     * match. The coroutine scope here is not tied to the activity lifecycle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (launchPermission in launchPermissions) {
            if (launchPermission.requestCode == requestCode) {
                CoroutineScope(Dispatchers.Main).launch {
                    checkPermissionsAndStart()
                }
                break
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        showLaunchUi()
        // distinctUntilChanged keeps a repeated version from being applied twice in a row. The
        // collection ends when this activity is destroyed, so a recreated one has the only collector.
        lifecycleScope.launch(Dispatchers.Main) {
            SessionManager.getInstance().lastUpdate
                .filterNotNull()
                .distinctUntilChanged()
                .collect(SessionVersionCollector(this@MainActivity))
        }
    }

    /**
     * Runs a pass on every resume, which is how the flow continues after the user returns from a
     * permission dialog or the overlay settings screen.
     */
    override fun onResume() {
        super.onResume()
        CoroutineScope(Dispatchers.Main).launch {
            checkPermissionsAndStart()
        }
    }

    override fun onStart() {
        super.onStart()
        // bound takes bindService's return value, so it is true before onServiceConnected runs.
        Intent(this, LiveService::class.java).also { intent ->
            bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unbinds only while bound: from a bind that succeeded, even before the service connects,
        // until onServiceDisconnected clears the flag.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
    }

    /**
     * Requests the group matching requestCode and shows the launch screen with code 101 and a
     * message naming that group. An unknown code leaves permissionName empty, so nothing is
     * requested or shown.
     */
    fun requestPermissionByCode(requestCode: Int) {
        try {
            var permissionName: CharSequence = ""
            for (launchPermission in launchPermissions) {
                if (launchPermission.requestCode == requestCode) {
                    permissionName = launchPermission.permissionName
                    ActivityCompat.requestPermissions(
                        this,
                        launchPermission.requestPermissions,
                        launchPermission.requestCode
                    )
                    break
                }
            }
            if (permissionName.isNotEmpty()) {
                val permissionMsg = String.format("请允许%s以保证应用正常启动", permissionName)
                showLaunchUi(LaunchScreenState(101, permissionMsg))
            }
        } catch (e: Exception) {
            logger.error(e.stackTraceToString())
        }
    }

}
