/*
 * Keeps one WebSocket link to a cloud service and runs the account register and login exchanges
 * over it. Each request holds accountMutex, drops any old socket, then sends a plain JSON text
 * frame; sendTextMessage connects lazily through connectIfNeeded, which waits on mConnectionReady
 * until onOpen or onFailure completes it. onMessage(text) parses replies and queues them in
 * messageQueue, and the request polls that queue for about five seconds. Binary frames are
 * AES-decrypted with the session's endpointKey, and pings are answered with an encrypted pong.
 * Registration stores the returned endpoint id and key in the session, while login only updates
 * the expiration time.
 */
package app.device

import app.audio.service.SessionManager
import app.audio.util.LoggerAware
import cn.hutool.crypto.Mode
import cn.hutool.crypto.Padding
import cn.hutool.crypto.symmetric.AES
import cn.hutool.crypto.symmetric.SymmetricCrypto
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.OpResult
import com.quavario.omegastudio.model.SessionInfo
import com.quavario.omegastudio.model.api.cloud.ProtoClientLoginMsg
import com.quavario.omegastudio.model.api.cloud.ProtoClientPongMsg
import com.quavario.omegastudio.model.api.cloud.ProtoClientRegMsg
import com.quavario.omegastudio.model.api.cloud.ProtoServBaseMsg
import com.quavario.omegastudio.model.api.cloud.ProtoServLoginMsg
import com.quavario.omegastudio.model.api.cloud.ProtoServPingMsg
import com.quavario.omegastudio.model.api.cloud.ProtoServRegMsg
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The instance is its own WebSocketListener, so every socket made by connect reports back here;
 * onClosed and onFailure compare the reporting socket with the current one to ignore sockets that
 * have since been replaced.
 */
class CloudManager : WebSocketListener(), LoggerAware {

    companion object {
        /** The system property that points the app at another cloud service (a ws:// URL). */
        const val SERVER_URL_SETTING = "omegastudio.cloud.url"

        /** 单例引用，由 getInstance() 设置 */
        @Volatile private var instance: CloudManager? = null

        /** 获取或创建 CloudManager 单例 */
        fun getInstance(): CloudManager {
            // Double-checked creation: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two racing threads from building two
            // instances.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val temp = CloudManager()
                    instance = temp
                    temp
                }
            }
        }
    }

    private val gson = Gson()
    /** Read at each connect: the setting SERVER_URL_SETTING, else the service's own address. */
    private val url: String
        get() = System.getProperty(SERVER_URL_SETTING) ?: "wss://relay.example/ws"
    /**
     * A single client backs every connect; only the WebSocket changes between connections.
     */
    private val httpClient = OkHttpClient()
    private var socket: WebSocket? = null
    /**
     * Filled by onMessage(text) on the socket's reader thread and drained by the account requests,
     * whose poll loops drop any entry of a type they are not waiting for.
     */
    private val messageQueue = LinkedBlockingQueue<Any>()
    private val mJob = Job()
    /**
     * Shared by both send methods, so only one sender at a time can reach connectIfNeeded and the
     * socket.
     */
    private val sendMutex = Mutex()

    /** 串行保护：同一时刻只允许一个账户操作(登录/注册) */
    private val accountMutex = Mutex()

    /**
     * 连接就绪 CompletableDeferred
     *
     * - onOpen：complete(Unit)
     * - onFailure：completeExceptionally(throwable)
     */
    private var mConnectionReady: CompletableDeferred<Unit> =  CompletableDeferred<Unit>()

    /** 当前是否已连接 */
    var connected: Boolean = false

    /** 发送加密的二进制消息 */
    private suspend fun sendBinaryMessage(message: Any): Boolean {
        // Stays false when the link cannot be opened, the send is refused, or anything in the
        // block throws.
        var result: Boolean = false
        logger.info("发送B消息")
        sendMutex.withLock {
            try {
                // Suspends until the socket opens; if it fails instead, the failure is rethrown
                // here and caught below, so the send reports false.
                connectIfNeeded()
                if (connected) {
                    val json = gson.toJson(message)
                    //加密
                    val sessionInfo = SessionManager.getInstance().loadSession()
                    val endpointKey = sessionInfo.endpointKey
                    val enData = encrypt(json,endpointKey)

                    // A null socket or a refused send both give false.
                    result = socket?.send(ByteString.of(*enData)) == true
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
        return result
    }

    /** 发送文本消息 */
    private suspend fun sendTextMessage(message: Any): Boolean {
        var result: Boolean = false
        logger.info("发送T消息")
        sendMutex.withLock {
            try {
                connectIfNeeded()
                if (connected) {
                    val json = gson.toJson(message)

                    // Unlike sendBinaryMessage, the JSON goes out unencrypted.
                    result = socket?.send(json) == true
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
        return result
    }

    /**
     * The URL is read again on each call, so a changed property applies at the next connect.
     * newWebSocket returns at once, and success or failure arrives later through onOpen or
     * onFailure. The previous socket is overwritten, not closed.
     */
    fun connect() {
        logger.info("connect=[{}]",url)
        val request = Request.Builder().url(url).build()
        socket = httpClient.newWebSocket(request, this)
    }

    /**
     * Completing the deferred resumes the coroutine waiting in connectIfNeeded.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        connected = true
        mConnectionReady.complete(Unit)
        logger.info("CloudManager onOpen")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        logger.info("CloudManager onMessage text")
        // The text is parsed once only to read type, then again into the class for that type;
        // types other than 10 and 11 are ignored.
        val baseMsg = gson.fromJson(text, ProtoServBaseMsg::class.java)
        logger.info("CloudManager收到云端T消息=[{}]",baseMsg.type)
        when (baseMsg.type) {
            //注册账户消息
            10 -> {
                val msg = gson.fromJson(text, ProtoServRegMsg::class.java)
                messageQueue.offer(msg)
            }
            //登录账户消息
            11 -> {
                val msg = gson.fromJson(text, ProtoServLoginMsg::class.java)
                messageQueue.offer(msg)
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
        logger.info("CloudManager onMessage bytes")
        // Work moves to a coroutine because sendBinaryMessage suspends. The scope is new for each
        // frame and not tied to mJob, so disconnect does not cancel these.
        CoroutineScope(Dispatchers.Default).launch {
            val sessionInfo = SessionManager.getInstance().loadSession()
            val endpointKey = sessionInfo.endpointKey
            // Uses the same session key that sendBinaryMessage encrypts with.
            val deBytes = decrypt2(bytes.toByteArray(), endpointKey)
            val deData = String(deBytes, Charsets.UTF_8)
            val baseMsg = gson.fromJson(deData, ProtoServBaseMsg::class.java)
            logger.info("CloudManager收到云端B消息=[{}]",baseMsg.type)
            when (baseMsg.type) {
                //ping消息
                3 -> {
                    val msg = gson.fromJson(deData, ProtoServPingMsg::class.java)
                    // The pong carries type 4 and echoes the ping's data unchanged.
                    val pongMsg = ProtoClientPongMsg(4, msg.data)
                    sendBinaryMessage(pongMsg)
                }
                else -> {}
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // The identity check runs under the same lock that connectIfNeeded holds while it swaps
        // sockets, so a late close from a replaced socket does not mark the new link as down.
        if (synchronized(this) { webSocket === socket }) connected = false
        logger.info("CloudManager.onClosed code=[{}] reason=[{}]", code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (synchronized(this) { webSocket === socket }) {
            connected = false
            // Only the current socket's failure fails the waiter; connectIfNeeded's await then
            // throws t.
            mConnectionReady.completeExceptionally(t)
        }
        logger.info("CloudManager.onFailure Throwable=[{}] response=[{}]", t.message, response?.message ?: "")
    }


    /** 未连接时发起连接，并在 synchronized 块外等待连接就绪 */
    private suspend fun connectIfNeeded() {
        logger.info("connectIfNeeded mIsConnected=[{}]",connected)
        // Fast path: an open link is used as is.
        if (connected) return
        synchronized(this) {
            // A fresh deferred comes before connect so that a value completed for an earlier
            // socket cannot make await return at once. Holding the monitor here also makes the
            // callbacks' socket comparison wait until the new socket has been assigned.
            mConnectionReady = CompletableDeferred()
            connect()
        }
        logger.info("connectIfNeeded mConnectionReady.await")
        // Awaiting stays outside synchronized, because Kotlin does not allow suspending inside it,
        // and holding the monitor would also block the callbacks that complete this deferred.
        mConnectionReady.await()
    }


    /**
     * 使用AES加密算法进行加密，ECB模式，PKCS5Padding填充，字符编码为UTF-8。
     *
     * @param data 要加密的明文数据
     * @param key  加密密钥
     * @return 加密后的数据
     */
    private fun encrypt(data: String, key: String): ByteArray {
        // Returns an empty array on any failure. AES needs a 16, 24 or 32-byte key, counted from
        // the key's UTF-8 bytes: a 16-character ASCII key gives AES-128, but a 16-character key
        // with multibyte characters has more bytes and fails here.
        var result = ByteArray(0)
        try {
            // 创建AES加密器
            val aes : SymmetricCrypto = AES(Mode.ECB, Padding.PKCS5Padding, key.toByteArray(Charsets.UTF_8))
            // 加密
            result = aes.encrypt(data.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
        return result
    }

    /**
     * 使用与加密相同的AES配置，将加密后的数据解密回原始形式。
     *
     * @param data 加密的数据
     * @param key  解密时使用的密钥
     * @return 解密后的原始数据
     */
    private fun decrypt2(data: ByteArray, key: String): ByteArray {
        // Returns an empty array on failure, for example with a wrong key or input whose length is
        // not a multiple of 16 bytes.
        var result = ByteArray(0)
        try {
            // 创建AES解密器
            val aes: SymmetricCrypto = AES(Mode.ECB, Padding.PKCS5Padding, key.toByteArray(Charsets.UTF_8))
            // 解密
            result = aes.decrypt(data)

        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return result
    }

    /** 断开连接并取消协程 */
    internal fun disconnect() {
        // Code 1000 is the normal WebSocket closure. connected is cleared at once, without waiting
        // for onClosed, so the next send reconnects.
        mJob.cancel()
        socket?.close(1000, "client manual disconnect")
        connected = false
    }

    /** 注册账户请求 */
    suspend fun requestAccountRegister(licenseNo: String) : OpResult<Boolean> {
        // Runs on the IO dispatcher because the reply wait blocks its thread in poll.
        return withContext(Dispatchers.IO) {
            var result = OpResult<Boolean>(
                code = 500,
                msg = "网络连接错误,请检查系统运行环境",
                data = false
            )
            //锁定
            if (accountMutex.isLocked) return@withContext OpResult(
                code = 140,
                msg = "正在发起网络连接到云服务...",
                data = false
            )
            // A request that finds the mutex held gets code 140 at once instead of queuing. The
            // check and the lock are separate steps, so two callers arriving together can both
            // pass, and the second then waits for the lock.
            accountMutex.withLock {
                // 释放可能残留的旧连接
                disconnect()

                // Device fields come from MainApp.clientInfo; licenseNo is the only value the
                // caller supplies.
                val clientMsg = ProtoClientRegMsg(
                    true,
                    licenseNo,
                    MainApp.clientInfo.deviceName,
                    2,
                    MainApp.clientInfo.deviceId,
                    MainApp.clientInfo.appVersion,
                    MainApp.clientInfo.osName,
                    MainApp.clientInfo.osVersion,
                    MainApp.clientInfo.deviceModel
                )
                logger.info("requestAccountReg clientMsg=[{}]", clientMsg)
                val sendResult = sendTextMessage(clientMsg)
                logger.info("requestAccountReg sendResult=[{}]", sendResult)
                // A failed connect also lands here, because sendTextMessage turns it into false,
                // and gives code 410.
                if (!sendResult)
                    return@withContext OpResult(
                        code = 410,
                        msg = "发送请求到云服务失败,请检查网络连接",
                        data = false
                    )
                //等待消息(超时)
                var regMsg: ProtoServRegMsg? = null
                try {
                    val startTime = System.currentTimeMillis()
                    // Each poll blocks for up to 1000 ms and the deadline is only checked between
                    // polls, so the wait can exceed 5 s: a poll that starts at 4999 ms may last
                    // until 5999 ms. An interruption ends the wait through the empty catch.
                    while (System.currentTimeMillis() - startTime <= 5000) {
                        val data = messageQueue.poll(1000, TimeUnit.MILLISECONDS)
                        if (data is ProtoServRegMsg) {
                            regMsg = data
                            break
                        }
                    }
                } catch (e: Exception) {}

                // 成功但没有账户数据时按超时处理
                var receivedResponse = false
                // Outcomes: code 0 with data gives 200 and saves the session; code 0 without data
                // leaves receivedResponse false, so the 200 is replaced by 440 below; any other
                // code gives 414 with the server's msg; no reply gives 440.
                regMsg?.let{
                    if (it.code == 0)
                    {
                        result = OpResult(
                            code = 200,
                            msg = "许可证绑定成功",
                            data = true
                        )
                        //保存账户信息
                        val accountData = it.data
                        accountData?.let { acc ->
                            val si = SessionManager.getInstance().loadSession()
                            // The endpoint id and key saved here are what requestAccountLogin and
                            // the binary encrypt and decrypt use later.
                            si.licenseNo = licenseNo
                            si.endpointId = acc.endpointId
                            si.endpointKey = acc.key
                            // Expiration is cleared at registration; only a successful login sets
                            // it again.
                            si.expirationTime = 0
                            //保存
                            SessionManager.getInstance().saveSession(si)
                            receivedResponse = true
                        }
                    }
                    else {
                        result = OpResult(
                            code = 414,
                            msg = it.msg,
                            data = false
                        )
                        receivedResponse = true
                    }
                }
                if(!receivedResponse){
                    result = OpResult(
                        code = 440,
                        msg = "云服务响应超时,请稍候再试",
                        data = false
                    )
                }
                logger.info("requestAccountReg result=[{}]", result)
                // This value is returned by withLock and so by withContext; the early
                // return@withContext exits also release the lock.
                result
            }
        }
    }

    /** 登录账户请求 */
    suspend fun requestAccountLogin() : OpResult<Boolean> {
        // Same lock, send and poll flow as requestAccountRegister, with a login message and reply.
        return withContext(Dispatchers.IO) {
            var result = OpResult<Boolean>(
                code = 500,
                msg = "网络连接错误,请检查系统运行环境",
                data = false
            )
            //锁定
            if (accountMutex.isLocked) return@withContext OpResult(
                code = 140,
                msg = "正在发起网络连接到云服务...",
                data = false
            )
            accountMutex.withLock {
                // 释放可能残留的旧连接
                disconnect()

                val sessionInfo = SessionManager.getInstance().loadSession()

                // An empty endpointId means registration never stored one, so the request returns
                // 301 without connecting.
                if (sessionInfo.endpointId.isEmpty())
                {
                    return@withContext OpResult(
                        code = 301,
                        msg = "当前终端尚未注册到云服务,请先绑定许可证",
                        data = false
                    )
                }
                val clientMsg = ProtoClientLoginMsg(
                    sessionInfo.endpointId,
                    MainApp.clientInfo.deviceId,
                    MainApp.clientInfo.appVersion,
                    MainApp.clientInfo.hostName
                )
                logger.info("requestAccountLogin clientMsg=[{}]", clientMsg)
                val sendResult = sendTextMessage(clientMsg)
                logger.info("requestAccountLogin sendResult=[{}]", sendResult)
                if (!sendResult)
                    return@withContext OpResult(
                        code = 410,
                        msg = "发送请求到云服务失败,请检查网络连接",
                        data = false
                    )
                //等待消息(超时)
                var regMsg: ProtoServLoginMsg? = null
                try {
                    val startTime = System.currentTimeMillis()
                    // The wait is the same as in registration: 1000 ms polls against a 5 s
                    // deadline, with replies of other types dropped.
                    while (System.currentTimeMillis() - startTime <= 5000) {
                        val data = messageQueue.poll(1000, TimeUnit.MILLISECONDS)
                        if (data is ProtoServLoginMsg) {
                            regMsg = data
                            break
                        }
                    }
                } catch (e: Exception) {}

                // 成功但没有账户数据时按超时处理
                var receivedResponse = false
                regMsg?.let{
                    if (it.code == 0)
                    {
                        result = OpResult(
                            code = 200,
                            msg = "终端连接云服务成功",
                            data = true
                        )
                        //保存账户信息
                        val accountData = it.data
                        accountData?.let { acc ->
                            val si = SessionManager.getInstance().loadSession()
                            // Login changes only the expiration time; the endpoint id and key
                            // saved at registration are kept.
                            si.expirationTime = acc.expirationTime
                            //保存
                            SessionManager.getInstance().saveSession(si)
                            receivedResponse = true
                        }
                    }
                    else {
                        result = OpResult(
                            code = 414,
                            msg = it.msg,
                            data = false
                        )
                        receivedResponse = true
                    }
                }
                // Code 0 without data also ends here, so it is reported as a timeout just as in
                // registration.
                if(!receivedResponse){
                    result = OpResult(
                        code = 440,
                        msg = "云服务响应超时,请稍候再试",
                        data = false
                    )
                }
                logger.info("requestAccountLogin result=[{}]", result)
                result
            }
        }
    }

}
