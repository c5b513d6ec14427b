/*
 * Shows subscription plans in a two-column price grid and runs the purchase flow. Tapping a cell
 * checks for a stored token, saves an order, fetches its detail, requests checkout and opens the
 * returned payment link in Alipay. A second path fetches a QR image for a payment link and shows
 * it in a bottom sheet with a countdown, polling the order status every 3 seconds until it is paid
 * or the time runs out. progressDlg holds the one card dialog that loading, error and success
 * messages reuse. The last pay link, bitmap, amount and timeout let onResume rebuild the sheet,
 * and OkHttp callbacks post their UI work back with runOnUiThread.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.net.toUri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belvetec.ang.R
import com.belvetec.ang.dto.V2Plan
import com.belvetec.ang.util.api
import com.belvetec.ang.util.pay

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * onCreate builds the grid and starts loading plans. onResume closes the screen after Alipay has
 * been launched, or restores the QR sheet. onDestroy cancels the timer, the polling and the sheet.
 */
class ShoppingActivity : BaseActivity() {

    /**
     * Created in onCreate with an empty list; fetchPlans later replaces its rows through
     * updateData. That callback runs after onCreate has assigned this field.
     */
    private lateinit var adapter: ShoppingAdapter
    /**
     * Starts at 0. fetchPlans sets it to the number of plans and passes it to adapter.updateData.
     */
    private var columnCount = 0
    /**
     * Shared by the QR, checkout, detail, status and plan requests. The order-save request in
     * onCreate builds its own client.
     */
    private val client = OkHttpClient()
    /**
     * Set by showQrBottomSheet and cleared once payment succeeds. beginPollingAfterSheetShown
     * reads it to find the order id.
     */
    private var lastPayUrl: String? = null       // VMQ 的 pay_url
    private var lastQrBitmap: Bitmap? = null     // 已请求好的二维码位图
    /**
     * Filled before the QR image arrives, so onResume has an amount and timeout to restore with.
     */
    private var lastAmount = ""
    /**
     * Minutes; the default of 5 gives a 300-second countdown and polling window.
     */
    private var lastTimeoutMin = 5
    /**
     * Set to true after openAlipay in the checkout callback. The next onResume clears it and
     * finishes the activity.
     */
    private var payLaunched = false

    /**
     * Kept after it is first created. Later calls to showQrBottomSheet update its views instead of
     * inflating a new sheet.
     */
    private var qrSheet: BottomSheetDialog? = null
    /**
     * Set when a sheet is shown and cleared by close, timeout, success and the dismiss listener.
     * onResume rebuilds the sheet only while this is true and the sheet is missing or hidden.
     */
    private var qrSheetShowing = false
    /**
     * Only one timer runs at a time, because startCountdown cancels the previous one before
     * creating another.
     */
    private var payTimer: CountDownTimer? = null

    // LoginRequired 弹窗可复用
    private var progressDlg: androidx.appcompat.app.AlertDialog? = null

    // 轮询
    private var pollHandler: Handler? = null
    /**
     * Both are null when no polling is scheduled. stopPollingVmq removes the runnable from the
     * handler and then clears both fields.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Set by startPollingVmq. If a later pay link has no readable id, beginPollingAfterSheetShown
     * uses this value instead.
     */
    private var lastOrderId: String? = null

    /**
     * Tag for most log lines; fetchPlans logs under the literal "ShoppingActivity" instead.
     */
    val TAG = "VPN-UI"

    // 登录态统一弹窗
    private fun ensureLoggedInDialog(
        msg: String = "请先登录再使用此功能",
        force: Boolean = false,
        neutralTitle: String? = null,
        positiveText: String? = null,
        cancelable: Boolean = true,
        showCancel: Boolean = true,
        onPositive: (() -> Unit)? = null
    ): Boolean {
        // Without force, the method returns true at once when a token exists, and otherwise shows
        // a login prompt and returns false. With force, it skips the login check, shows a general
        // card and stores it in progressDlg so later calls can update or close it. In force mode
        // it returns false.
        if (!force) {
            val sp = getSharedPreferences("v2board", MODE_PRIVATE)
            val token = sp.getString("auth_data", null)
            // Only the presence of a non-empty auth_data value is checked. The token itself is not
            // checked against the server here.
            if (!token.isNullOrEmpty()) return true

            val view = layoutInflater.inflate(R.layout.dialog_login_required, null, false)
            view.findViewById<TextView>(R.id.tvTitle).text = "未登录"
            view.findViewById<TextView>(R.id.tvMessage).text = msg

            val dm = resources.displayMetrics
            // The card width is the smaller of 86% of the screen and 340 dp. A 1080 px screen at
            // density 3 gives min(928, 1020) = 928 px; a 1600 px screen at density 2 gives
            // min(1376, 680) = 680 px.
            val maxWidth = (dm.widthPixels * 0.86f).toInt()
            val maxDp = (340 * dm.density).toInt()
            val width = minOf(maxWidth, maxDp)
            val wrapper = android.widget.FrameLayout(this)
            // The card sits in a FrameLayout with an explicit width and centre gravity, so the
            // computed width, not the dialog's own sizing, sets how wide it is.
            wrapper.addView(view, android.widget.FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

            val dlg = androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppDialog_TransparentNoMinWidth)
                .setView(wrapper)
                .setCancelable(true)
                .create()
            // This login prompt is not stored in progressDlg, so hideCardDialog and
            // setOrUpdateCardDialog never touch it.
            view.findViewById<View>(R.id.btnCancel).setOnClickListener { dlg.dismiss() }
            view.findViewById<View>(R.id.btnLogin).setOnClickListener {
                dlg.dismiss()
                startActivity(Intent(this, LoginActivity::class.java))
            }
            dlg.show()
            return false
        } else {
            val view = layoutInflater.inflate(R.layout.dialog_login_required, null, false)
            // Falls back to a generic title when the caller passes none.
            view.findViewById<TextView>(R.id.tvTitle).text = neutralTitle ?: "提示"
            view.findViewById<TextView>(R.id.tvMessage).text = msg

            val dm = resources.displayMetrics
            val maxWidth = (dm.widthPixels * 0.86f).toInt()
            val maxDp = (340 * dm.density).toInt()
            val width = minOf(maxWidth, maxDp)
            val wrapper = android.widget.FrameLayout(this)
            wrapper.addView(view, android.widget.FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

            val dlg = androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppDialog_TransparentNoMinWidth)
                .setView(wrapper)
                .setCancelable(cancelable)
                .create()
            val btnCancel = view.findViewById<View>(R.id.btnCancel)
            val btnLogin  = view.findViewById<TextView>(R.id.btnLogin)
            btnCancel.visibility = if (showCancel) View.VISIBLE else View.GONE
            btnCancel.setOnClickListener { dlg.dismiss() }
            // Without a positive label the main button is hidden. If showCancel is also false, the
            // card has no buttons at all, which is how the loading cards are made.
            if (!positiveText.isNullOrEmpty()) {
                btnLogin.text = positiveText
                // The card is dismissed before the callback runs, so the callback is free to open
                // another card.
                btnLogin.setOnClickListener { dlg.dismiss(); onPositive?.invoke() }
            } else {
                btnLogin.visibility = View.GONE
            }
            dlg.show()
            // This branch is reached from onCreate at startup and from setOrUpdateCardDialog when
            // no card is tracked. It then becomes the card that later updates change.
            progressDlg = dlg
            return false
        }
    }

    // 仅关闭（不切换）
    private fun hideCardDialog() {
        // Clearing the field makes the next setOrUpdateCardDialog build a new card instead of
        // editing this closed one.
        progressDlg?.dismiss()
        progressDlg = null
    }

    // 更新已有的卡片弹窗，不存在时新建
    private fun setOrUpdateCardDialog(
        title: String, message: String, positiveText: String? = null,
        showCancel: Boolean = false, cancelable: Boolean = false, onPositive: (() -> Unit)? = null
    ) {
        // When a card exists, its text and buttons are changed in place. This is how the "正在创建订单…"
        // loading card turns into an error card through showStepError without opening a second
        // dialog.
        val existing = progressDlg
        if (existing == null) {
            ensureLoggedInDialog(message, true, title, positiveText, cancelable, showCancel, onPositive)
            return
        }
        // Cancelability is reset on every update, because a loading card and an error card may
        // need different values.
        existing.setCancelable(cancelable)
        existing.findViewById<TextView>(R.id.tvTitle)?.text = title
        existing.findViewById<TextView>(R.id.tvMessage)?.text = message
        val btnCancel = existing.findViewById<View>(R.id.btnCancel)
        val btnLogin  = existing.findViewById<TextView>(R.id.btnLogin)
        btnCancel?.visibility = if (showCancel) View.VISIBLE else View.GONE
        if (!positiveText.isNullOrEmpty()) {
            btnLogin?.visibility = View.VISIBLE
            btnLogin?.text = positiveText
            // The listener is replaced on each update, so only the latest onPositive runs when the
            // button is tapped.
            btnLogin?.setOnClickListener { existing.dismiss(); onPositive?.invoke() }
        } else {
            btnLogin?.visibility = View.GONE
            // The listener is dropped along with hiding the button, so a hidden button keeps no
            // stale callback.
            btnLogin?.setOnClickListener(null)
        }
    }

    private fun openAlipay(payUrl: String) {
        // The app scheme is tried first, then the https bridge link in any browser; if both fail,
        // the bridge link is copied for the user.
        val (aliIntent, bridge) = buildAlipayLinks(payUrl)
        // With no app to handle the alipays scheme, startActivity throws
        // ActivityNotFoundException, which the catch below turns into the next fallback.
        try { startActivity(Intent(Intent.ACTION_VIEW, aliIntent.toUri())) }
        catch (_: Exception) {
            try { startActivity(Intent(Intent.ACTION_VIEW, bridge.toUri())) }
            catch (_: Exception) {
                copyToClipboard("Alipay", bridge)
                Toast.makeText(this, "无法直接打开支付宝，兜底链接已复制，请用浏览器打开", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        // If getSystemService returns null, nothing is copied and no error is shown.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    private fun fetchAndShowQrFromVmq(payUrl: String, amount: String, timeoutMin: Int) {
        // Stored before the request, so a restore in onResume has an amount and timeout even while
        // the image is still loading.
        lastAmount = amount; lastTimeoutMin = timeoutMin
        // The pay link is encoded as one query value, so its own ? and & characters do not split
        // the query of the QR request.
        val enc = URLEncoder.encode(payUrl, "UTF-8")
        val url = pay("/enQrcode") + "?url=$enc"
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { android.widget.Toast.makeText(this@ShoppingActivity, "获取二维码失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The card is closed as soon as any response arrives, before success is checked,
                // so a failed response leaves only the toast.
                runOnUiThread { hideCardDialog() } // ★ 不切换，直接关闭
                val bytes = response.body?.bytes()
                if (!response.isSuccessful || bytes == null) {
                    runOnUiThread { android.widget.Toast.makeText(this@ShoppingActivity, "获取二维码失败: HTTP ${response.code}", android.widget.Toast.LENGTH_SHORT).show() }
                    return
                }
                // decodeByteArray returns null for bytes that are not an image, such as an HTML
                // error page sent with status 200.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bmp == null) {
                    runOnUiThread { android.widget.Toast.makeText(this@ShoppingActivity, "二维码解析失败", android.widget.Toast.LENGTH_SHORT).show() }
                    return
                }
                // Showing the sheet also starts the countdown and the status polling.
                runOnUiThread { showQrBottomSheet(bmp, payUrl, amount, timeoutMin) }
            }
        })
    }

    override fun onDestroy() {
        // The timer and polling are stopped before the sheet is dismissed, so no tick or poll
        // result touches the sheet after teardown.
        payTimer?.cancel()
        stopPollingVmq()
        qrSheet?.dismiss()
        qrSheet = null
        super.onDestroy()
    }

    private fun showQrBottomSheet(bitmap: Bitmap, payUrl: String, amount: String, timeoutMin: Int) {
        // 记录用于回前台恢复
        lastQrBitmap = bitmap
        lastPayUrl = payUrl
        lastAmount = amount
        lastTimeoutMin = timeoutMin

        // In the reuse branch, every view and listener that depends on the pay link or amount is
        // rebound, because the old click handlers hold links built from the previous URL.
        val existing = qrSheet
        if (existing != null) {
            existing.findViewById<android.widget.ImageView>(R.id.ivQr)?.setImageBitmap(bitmap)
            existing.findViewById<TextView>(R.id.tvAmount)?.text = "¥ $amount"
            existing.findViewById<TextView>(R.id.tvWarn)?.text =
                "为了您正常支付 请务必付款 $amount 元 备注说明无需填写"

            val (aliIntent, bridge) = buildAlipayLinks(payUrl)
            existing.findViewById<TextView>(R.id.btnOpenAlipay)?.setOnClickListener {
                try { startActivity(Intent(Intent.ACTION_VIEW, aliIntent.toUri())) }
                catch (_: Exception) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, bridge.toUri())) }
                    catch (_: Exception) { copyToClipboard("AlipayLink", bridge); android.widget.Toast.makeText(this, "无法直接打开，已复制兜底链接", android.widget.Toast.LENGTH_SHORT).show() }
                }
            }
            existing.findViewById<TextView>(R.id.btnCopy)?.setOnClickListener {
                copyToClipboard("AlipayLink", bridge)
                android.widget.Toast.makeText(this, "已复制兜底链接", android.widget.Toast.LENGTH_SHORT).show()
            }

            // Each call restarts the countdown and the polling from the full timeout.
            startCountdown(existing, timeoutMin)
            if (!existing.isShowing) existing.show()
            qrSheetShowing = true

            beginPollingAfterSheetShown(timeoutMin)
            return
        }

        // 首次创建
        val view = layoutInflater.inflate(R.layout.dialog_qr_bottom_sheet, null)
        val ivQr = view.findViewById<android.widget.ImageView>(R.id.ivQr)
        val tvAmount = view.findViewById<TextView>(R.id.tvAmount)
        val tvWarn = view.findViewById<TextView>(R.id.tvWarn)
        val btnCopy = view.findViewById<TextView>(R.id.btnCopy)
        val btnClose = view.findViewById<TextView>(R.id.btnClose)
        val btnOpenAlipay = view.findViewById<TextView>(R.id.btnOpenAlipay)

        ivQr.setImageBitmap(bitmap)
        tvAmount.text = "¥ $amount"
        tvWarn.text = "为了您正常支付 请务必付款 $amount 元 备注说明无需填写"
        Log.i(TAG, "支付金额${amount}")
        Log.i(TAG, "跳转支付宝的url${payUrl}")
        val (aliIntent, bridge) = buildAlipayLinks(payUrl)

        btnOpenAlipay.setOnClickListener {
            try { startActivity(Intent(Intent.ACTION_VIEW, aliIntent.toUri())) }
            catch (_: Exception) {
                try { startActivity(Intent(Intent.ACTION_VIEW, bridge.toUri())) }
                catch (_: Exception) { copyToClipboard("AlipayLink", bridge); android.widget.Toast.makeText(this, "无法直接打开，已复制兜底链接", android.widget.Toast.LENGTH_SHORT).show() }
            }
        }
        btnCopy.setOnClickListener { copyToClipboard("AlipayLink", bridge); android.widget.Toast.makeText(this, "已复制兜底链接", android.widget.Toast.LENGTH_SHORT).show() }
        // Close cancels the timer itself. The dismiss listener also stops polling, but it does not
        // cancel the timer.
        btnClose.setOnClickListener {
            qrSheetShowing = false
            payTimer?.cancel()
            stopPollingVmq()
            qrSheet?.dismiss()
        }

        val sheet = BottomSheetDialog(this)
        // With cancel and outside-touch dismissal off, the sheet closes only through the close
        // button, a timeout or a payment success.
        sheet.setCancelable(false)
        sheet.setCanceledOnTouchOutside(false)

        sheet.setContentView(view)
        sheet.setOnShowListener { dlg ->
            val d = dlg as BottomSheetDialog
            // Clearing the dim flag and setting the dim amount to 0 leaves the screen behind the
            // sheet undimmed.
            d.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            d.window?.setDimAmount(0f)
            d.findViewById<android.widget.FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.WHITE)

            val behavior = sheet.behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isHideable = false
            // With 72% of the screen height as peek height, a 2400 px screen gives 1728 px.
            // skipCollapsed and STATE_EXPANDED make the sheet open fully rather than stop at that
            // height.
            behavior.peekHeight = (this.resources.displayMetrics.heightPixels * 0.72f).toInt()
        }
        // Every dismissal path (close, timeout, success, onDestroy) ends here and stops polling.
        // The countdown is cancelled separately by the paths that need it.
        sheet.setOnDismissListener {
            qrSheetShowing = false
            stopPollingVmq()
        }
        sheet.show()
        qrSheet = sheet

        // Started after show() so the sheet's countdown views can be found by id.
        startCountdown(sheet, timeoutMin)
        qrSheetShowing = true

        beginPollingAfterSheetShown(timeoutMin)
    }

    /**
     * Any earlier timer is cancelled first, so a re-shown sheet never has two countdowns writing
     * to the same views.
     */
    private fun startCountdown(sheet: BottomSheetDialog, timeoutMin: Int) {
        payTimer?.cancel()

        val tvH = sheet.findViewById<TextView>(R.id.tvH)
        val tvM = sheet.findViewById<TextView>(R.id.tvM)
        val tvS = sheet.findViewById<TextView>(R.id.tvS)
        // If the layout lacks any of the three views, no timer starts, and the sheet is not closed
        // on timeout.
        if (tvH == null || tvM == null || tvS == null) return

        var finished = false
        // timeoutMin 5 gives 300,000 ms with a tick every 1000 ms.
        payTimer = object : CountDownTimer((timeoutMin * 60_000L), 1000) {
            override fun onTick(msLeft: Long) {
                // msLeft 3,725,400 gives totalSec 3725, so h = 1, m = (3725 % 3600) / 60 = 2 and s
                // = 5, shown as 01, 02, 05.
                val totalSec = msLeft / 1000
                val h = (totalSec / 3600).toInt()
                val m = ((totalSec % 3600) / 60).toInt()
                val s = (totalSec % 60).toInt()
                tvH.text = "%02d".format(h)
                tvM.text = "%02d".format(m)
                tvS.text = "%02d".format(s)
            }
            override fun onFinish() {
                // The flag makes sure the timeout toast and dismissal happen at most once for this
                // timer.
                if (finished) return
                finished = true
                tvH.text = "00"; tvM.text = "00"; tvS.text = "00"
                runOnUiThread {
                    android.widget.Toast.makeText(this@ShoppingActivity, "支付时间已超时", android.widget.Toast.LENGTH_SHORT).show()
                    // Dismissing fires the sheet's dismiss listener, which also stops polling.
                    sheet.dismiss().also { qrSheetShowing = false }
                }
            }
        }.start()
    }

    private fun buildAlipayLinks(payUrl: String): Pair<String, String> {
        val dec = try { Uri.decode(payUrl) } catch (_: Exception) { payUrl }
        val alischeme = "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(dec, "UTF-8")
        val bridge = "https://render.alipay.com/p/s/i/?scheme=" + URLEncoder.encode(alischeme, "UTF-8")
        return alischeme to bridge
    }

    /**
     * A generic GET that hands back the parsed JSON object. Non-2xx responses pass the body text,
     * or "HTTP code" when the body is blank, to onErr. Both callbacks run on the main thread.
     */
    private fun fetchVmqCreateOrder(
        url: String,
        onOk: (org.json.JSONObject) -> Unit,
        onErr: (String) -> Unit = {}
    ) {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { onErr(e.message ?: "网络错误") }
            }
            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    runOnUiThread { onErr(if (bodyStr.isNotBlank()) bodyStr else "HTTP ${response.code}") }
                    return
                }
                try {
                    val root = org.json.JSONObject(bodyStr)
                    runOnUiThread { onOk(root) }
                } catch (e: Exception) {
                    runOnUiThread { onErr("JSON 解析失败: ${e.message}\n原始响应: $bodyStr") }
                }
            }
        })
    }

    fun checkoutOrder(
        tradeNo: String,
        methodId: Int,
        auth: String,
        onOk: (org.json.JSONObject) -> Unit,
        onErr: (String) -> Unit = {}
    ) {
        // A blank token is rejected on the caller's thread before any request is made, and onErr
        // runs right away.
        if (auth.isBlank()) { onErr("未登录：缺少 Authorization"); return }
        // The payment method id comes from the caller; the order is sent form-encoded with the
        // trade number.
        val form = FormBody.Builder()
            .add("trade_no", tradeNo)
            .add("method", methodId.toString())
            .add("vmq_html", "0")
            .build()
        val req = Request.Builder()
            .url(api("/user/order/checkout"))
            .addHeader("Authorization", auth)
            .post(form)
            .build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { onErr(e.message ?: "网络错误") }
            }
            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string().orEmpty()
                // Only the HTTP status is checked here. Whether the JSON holds a usable pay link
                // is left to the caller's onOk.
                if (!response.isSuccessful) {
                    runOnUiThread { onErr(if (bodyStr.isNotBlank()) bodyStr else "HTTP ${response.code}") }
                    return
                }
                try {
                    val root = org.json.JSONObject(bodyStr)
                    runOnUiThread { onOk(root) }
                } catch (e: Exception) {
                    runOnUiThread { onErr("JSON 解析失败: ${e.message}\n原始响应: $bodyStr") }
                }
            }
        })
    }

    /**
     * An orderId query parameter is tried first, then a 15 to 20 digit number anywhere in the
     * link. An empty string means neither was found.
     */
    private fun extractOrderId(payUrl: String): String {
        Log.i(TAG, "extractOrderId() from payUrl = $payUrl")

        try {
            // For an opaque URI such as mailto:x, getQueryParameter throws
            // UnsupportedOperationException. The catch logs it and falls through to the regex.
            val uri = Uri.parse(payUrl)
            val p = uri.getQueryParameter("orderId")
            if (!p.isNullOrBlank()) {
                Log.i(TAG, "extractOrderId() 取自 query 参数：$p")
                return p
            } else {
                Log.i(TAG, "extractOrderId() query 参数里没有 orderId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "extractOrderId() 解析 query 出错：${e.message}")
        }

        val digits = Regex("\\b\\d{15,20}\\b").find(payUrl)?.value.orEmpty()
        if (digits.isNotBlank()) {
            Log.i(TAG, "extractOrderId() 正则兜底命中：$digits")
        } else {
            Log.w(TAG, "extractOrderId() 正则兜底未命中")
        }
        return digits
    }

    fun checkVmqOrder(
        orderId: String,
        onOk: (org.json.JSONObject) -> Unit,
        onErr: (String) -> Unit
    ) {
        val base = pay("/checkOrder")
        // The id is URL-encoded before it is added as the query value.
        val url = base + "?orderId=" + URLEncoder.encode(orderId, "UTF-8")
        Log.i(TAG, "checkVmqOrder() 请求: $url")

        val req = Request.Builder().url(url).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "checkVmqOrder() 失败: ${e.message}")
                runOnUiThread { onErr(e.message ?: "网络错误") }
            }
            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string().orEmpty()
                Log.i(TAG, "checkVmqOrder() 响应(HTTP ${response.code}): $bodyStr")
                if (!response.isSuccessful) {
                    runOnUiThread { onErr(if (bodyStr.isNotBlank()) bodyStr else "HTTP ${response.code}") }
                    return
                }
                try {
                    val root = org.json.JSONObject(bodyStr)
                    // code and msg are parsed only for logging. onOk receives the whole object,
                    // and the poller decides what the code means.
                    val code = root.optInt("code", -999)
                    val msg  = root.optString("msg", "")
                    Log.i(TAG, "checkVmqOrder() 解析后 code=$code, msg=$msg")
                    runOnUiThread { onOk(root) }
                } catch (e: Exception) {
                    Log.e(TAG, "checkVmqOrder() JSON 解析失败: ${e.message}")
                    runOnUiThread { onErr("JSON 解析失败: ${e.message}\n原始响应: $bodyStr") }
                }
            }
        })
    }

    private fun beginPollingAfterSheetShown(timeoutMin: Int) {
        // 1) 先尝试从 pay_url 里取 orderId
        val urlOrderId = extractOrderId(lastPayUrl.orEmpty())
        // 2) 若为空，兜底用上一层缓存的 lastOrderId
        val oid = if (urlOrderId.isNotBlank()) urlOrderId else lastOrderId.orEmpty()

        // timeoutMin 5 polls for 300 seconds at 3-second intervals, which is about 100 status
        // requests.
        if (oid.isNotBlank()) {
            Log.i(TAG, "开始轮询，orderId=$oid, timeoutMin=$timeoutMin")
            startPollingVmq(orderId = oid, totalSeconds = timeoutMin * 60, intervalSec = 3)
        } else {
            Log.e(TAG, "无法获得 orderId，跳过轮询。payUrl=${lastPayUrl}, lastOrderId=${lastOrderId}")
        }
    }

    private fun startPollingVmq(orderId: String, totalSeconds: Int, intervalSec: Int = 3) {
        // Any earlier poll is cancelled first, so only one runnable is scheduled at a time.
        stopPollingVmq()
        lastOrderId = orderId
        Log.i(TAG, "startPollingVmq() 开始轮询：orderId=$orderId, total=${totalSeconds}s, interval=${intervalSec}s")
        // elapsedRealtime does not change when the wall clock is adjusted, so the deadline holds
        // if the user changes the time.
        val deadline = SystemClock.elapsedRealtime() + (totalSeconds * 1000L)
        // On the main looper, the runnable, the status callbacks and the sheet updates all run on
        // one thread.
        pollHandler = Handler(Looper.getMainLooper())
        pollRunnable = object : Runnable {
            override fun run() {
                // The id is read from the field on each run rather than captured once.
                var oid = lastOrderId
                if (oid.isNullOrEmpty()) {
                    Log.w(TAG, "startPollingVmq() 轮询时仍未获取到 orderId，停止轮询")
                    return
                }
                Log.i(TAG, "轮询支付结果中...")

                // The request is asynchronous. The deadline check and the next run's scheduling
                // below do not wait for this response.
                checkVmqOrder(
                    orderId = oid,
                    onOk = { resp ->
                        val code = resp.optInt("code", -1)
                        val msg  = resp.optString("msg", "unknown")
                        Log.i(TAG, "checkVmqOrder() 回调: code=$code, msg=$msg")
                        if (code == 1) {
                            // Only code 1 counts as paid; any other code, or an error, leaves
                            // polling running until the deadline.
                            stopPollingVmq()
                            lastPayUrl = null
                            lastQrBitmap = null
                            payLaunched = false
                            qrSheetShowing = false
                            payTimer?.cancel()
                            // Dismissing runs the sheet's dismiss listener, which calls
                            // stopPollingVmq again. With both fields already null, that second
                            // call only logs.
                            qrSheet?.dismiss()
                            // If progressDlg is null this opens a new card; the empty callback is
                            // enough because the button dismisses the card itself.
                            setOrUpdateCardDialog(title = "支付成功", message = "交易完成，请关闭此窗口", positiveText = "关闭窗口", showCancel = true, cancelable = true) {}
                        }
                    },
                    onErr = { err ->
                        Log.e(TAG, "checkVmqOrder() onErr: $err")
                    }
                )

                // The check runs after the request is sent, so with 300 s and a 3 s interval the
                // last request goes out at about the 300-second mark.
                val remain = deadline - SystemClock.elapsedRealtime()
                if (remain <= 0) {
                    Log.w(TAG, "startPollingVmq() 轮询超时，停止。")
                    stopPollingVmq()
                    return
                }
                // After a stop, pollHandler is null and this post does nothing, so no further run
                // is scheduled.
                pollHandler?.postDelayed(this, intervalSec * 1000L)
            }
        }
        // The first status check runs immediately, not after one interval.
        pollHandler?.post(pollRunnable!!)
    }

    private fun stopPollingVmq() {
        val r = pollRunnable
        if (r != null) {
            pollHandler?.removeCallbacks(r)
        }
        pollRunnable = null
        pollHandler = null
        Log.i(TAG, "stopPollingVmq() 停止轮询")
    }

    /**
     * Returning from Alipay resumes this activity, which is how a launched payment closes the
     * screen.
     */
    override fun onResume() {
        super.onResume()
        if (payLaunched) {
            payLaunched = false
            finish()
            return
        }
        // This restores the sheet from the saved bitmap and link when it is expected to be showing
        // but is gone or hidden. Restoring restarts the countdown and polling from the full
        // timeout.
        if (qrSheetShowing) {
            val sheet = qrSheet
            if (sheet == null || !sheet.isShowing) {
                val bmp = lastQrBitmap
                val url = lastPayUrl
                if (bmp != null && url != null) {
                    showQrBottomSheet(bmp, url, lastAmount, lastTimeoutMin)
                }
            }
        }
    }

    /**
     * The error card cannot be cancelled. Its button dismisses the card and then calls
     * hideCardDialog, which clears progressDlg so the next step opens a fresh card.
     */
    private fun showStepError(msg: String) {
        setOrUpdateCardDialog(
            title = "出错了", message = msg, positiveText = "我知道了", showCancel = false, cancelable = false
        ) { hideCardDialog() }
    }

    fun fetchOrderDetail(tradeNo: String, token: String, onOk: (JSONObject) -> Unit) {
        // toHttpUrlOrNull returns null for a malformed base URL instead of throwing.
        val base = api("/user/order/detail").toHttpUrlOrNull()
        if (base == null) {
            runOnUiThread { android.widget.Toast.makeText(this, "非法的订单详情URL", android.widget.Toast.LENGTH_SHORT).show() }
            return
        }
        // addQueryParameter encodes the trade number itself.
        val url = base.newBuilder().addQueryParameter("trade_no", tradeNo).build()
        val req = Request.Builder().url(url).addHeader("Authorization", token).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { hideCardDialog(); android.widget.Toast.makeText(this@ShoppingActivity, "获取订单详情失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                val txt = response.body?.string()
                runOnUiThread {
                    if (response.isSuccessful) {
                        try {
                            // A null body is parsed as an empty object.
                            val obj = JSONObject(txt ?: "{}")
                            // The contents of data are passed on when present; otherwise the whole
                            // object is passed. onOk runs on the main thread, and the card stays
                            // open only on this path.
                            val data = obj.optJSONObject("data") ?: obj
                            onOk(data)
                        } catch (e: Exception) {
                            hideCardDialog()
                            android.widget.Toast.makeText(this@ShoppingActivity, "解析订单详情失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        hideCardDialog()
                        android.widget.Toast.makeText(this@ShoppingActivity, "获取订单详情失败: $txt", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_activity_shopping)

        val prefs = getSharedPreferences("v2board", MODE_PRIVATE)
        val recyclerView = findViewById<RecyclerView>(R.id.rv)
        // Only the preference key names are logged, not their values.
        Log.d(TAG, prefs.all.keys.toString())

        adapter = ShoppingAdapter(
            dataList = emptyList(),
            columnCount = 0
        ) { item ->
            if (!ensureLoggedInDialog()) return@ShoppingAdapter

            val authToken = prefs.getString("auth_data", null)!!  // 前面已校验非空

            // This turns the current card into a non-cancelable wait message, or opens one if none
            // is tracked.
            setOrUpdateCardDialog(title = "请稍候", message = "正在创建订单…", positiveText = null, showCancel = false, cancelable = false)

            val client = OkHttpClient()

            // ====== 优惠码逻辑：黄金会员 + 月(month_price) + user_plan_name == "新用户限时测试" -> 自动带 coupon_code ======

            val userPlanName = prefs.getString("user_plan_name", "") ?: ""

            // period carries the cycleKey, which is the same name as the price field the cell
            // shows.
            val formBuilder = FormBody.Builder()
                .add("period", item.cycleKey)
                .add("plan_id", item.planId.toString())

            if (userPlanName == "新用户限时测试"
                && item.planName.contains("黄金会员")
                && item.cycleKey == "month_price"
            ) {
                formBuilder.add("coupon_code", "koiBiNBm")
                Log.i(TAG, "触发优惠逻辑：黄金会员月付 + 新用户限时测试，添加 coupon_code=koiBiNBm")
            }

            val formBody = formBuilder.build()

            val request = okhttp3.Request.Builder()
                .url(api("/user/order/save"))
                .addHeader("Authorization", authToken)
                .post(formBody)
                .build()

            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: java.io.IOException) {
                    runOnUiThread { showStepError("下单失败: ${e.message}") }
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    val body = response.body?.string() ?: ""
                    Log.d(TAG, "创建订单响应(HTTP ${response.code}): $body")

                    if (!response.isSuccessful) {
                        runOnUiThread { showStepError("下单失败: $body") }
                        return
                    }
                    try {
                        val root = JSONObject(body)
                        // When data is an object, trade_no is read from it; when it is absent or
                        // not an object, data itself is read as a string. {"data":"ABC123"} gives
                        // ABC123, and an object without trade_no gives an empty string, which the
                        // next line rejects.
                        val tradeNo = root.optJSONObject("data")?.optString("trade_no")
                            ?: root.optString("data")
                        if (tradeNo.isBlank()) { runOnUiThread { showStepError("创建订单失败：缺少 trade_no") }; return }

                        // The token is read again at response time, so a logout in between leads
                        // checkoutOrder to reject with a blank-auth error.
                        val orderAuth = prefs.getString("auth_data", null).orEmpty()
                        // The order detail is fetched but not used; checkout only runs after it
                        // succeeds, and a failed detail request closes the card and shows a toast.
                        fetchOrderDetail(tradeNo, orderAuth) {
                            // checkoutOrder and its callbacks run on the main thread, because
                            // fetchOrderDetail calls onOk inside runOnUiThread.
                            checkoutOrder(
                                tradeNo = tradeNo,
                                methodId = 20,
                                auth = orderAuth,
                                onOk = { resp ->
                                    // 防字段命名差异
                                    val data = resp.optJSONObject("data")
                                    val payUrl = resp.optString("pay_url").ifBlank { data?.optString("pay_url").orEmpty() }

                                    if (payUrl.isBlank()) {
                                        // The whole checkout response is shown so the user sees
                                        // what the server returned.
                                        showStepError("返回支付链接为空：$resp")
                                        return@checkoutOrder
                                    }

                                    hideCardDialog()
                                    openAlipay(payUrl)

                                    // 拉起支付宝后，让“下一次返回应用前台”直接关闭 ShoppingActivity
                                    payLaunched = true
                                },
                                onErr = { err ->
                                    showStepError("请求支付失败：$err")
                                }
                            )
                        }
                    } catch (e: Exception) {
                        // Catches bodies that are not valid JSON. Errors from the detail and
                        // checkout requests arrive through their own callbacks, not this catch.
                        runOnUiThread { showStepError("下单失败: ${e.message}") }
                    }
                }
            })
        }

        // The grid always has two spans, whatever columnCount is.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
        // 6 dp at density 3 is 18 px on every side of each cell, so neighbouring cells are 36 px
        // apart.
        val spacing = (6 * resources.displayMetrics.density).toInt()
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(spacing, spacing, spacing, spacing)
            }
        })

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { finish() }

        // Loading card that cannot be cancelled; fetchPlans closes it on success, failure, parse
        // error and when there is no token.
        ensureLoggedInDialog(
            msg = "正在加载套餐…",
            force = true,
            neutralTitle = "请稍候",
            positiveText = null,
            cancelable = false,
            showCancel = false
        )
        // Called after the loading card exists, so every path in fetchPlans has a card to close.
        fetchPlans()

        val userPlanName = prefs.getString("user_plan_name", "") ?: ""
        // For this plan name, the promotional card appears one second after start.
        if (userPlanName == "新用户限时测试") {
            Handler(Looper.getMainLooper()).postDelayed({
                // If the screen closed during the delay, the card is skipped, because a dialog
                // cannot be shown for a finished activity.
                if (isFinishing || isDestroyed) return@postDelayed
                // 自定义弹窗
                val view = layoutInflater.inflate(R.layout.dialog_login_required, null, false)
                view.findViewById<TextView>(R.id.tvTitle).text = "限时优惠"
                view.findViewById<TextView>(R.id.tvMessage).text =
                    "新用户首次充值黄金会员首月仅需 9.9 元！"

                // This dialog is not stored in progressDlg and gets no width wrapper, so
                // hideCardDialog does not close it and its width comes from the layout.
                val dlg = androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppDialog_TransparentNoMinWidth)
                    .setView(view)
                    .create()

                // 隐藏取消按钮
                view.findViewById<View>(R.id.btnCancel).visibility = View.GONE

                // 让“登录”按钮改为“我知道了”，点它关闭弹窗
                val positive = view.findViewById<TextView>(R.id.btnLogin)
                positive.text = "我知道了"
                positive.setOnClickListener {
                    dlg.dismiss()
                }

                dlg.show()
            }, 1000) // 延迟1秒
        }
    }

    private fun fetchPlans() {
        val prefs = getSharedPreferences("v2board", MODE_PRIVATE)
        // Without a stored token no request is made and the loading card opened in onCreate is
        // closed.
        val auth = prefs.getString("auth_data", null) ?: run { hideCardDialog(); return }

        val request = Request.Builder()
            .url(api("/user/plan/fetch"))
            .addHeader("Authorization", auth)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ShoppingActivity", "获取套餐失败: ${e.message}")
                runOnUiThread {
                    hideCardDialog()
                    android.widget.Toast.makeText(this@ShoppingActivity, "加载失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is parsed whatever the status. A non-JSON body throws and becomes a
                // toast, and a JSON body without data gives an empty grid. A null body makes Gson
                // return null, and reading data then throws into the same catch.
                val responseData = response.body?.string()
                Log.d("ShoppingActivity", "响应内容: $responseData")

                try {
                    val gson = Gson()
                    val planResponse = gson.fromJson(responseData, V2PlanResponse::class.java)
                    val plans = planResponse.data ?: emptyList()

                    // Set on the OkHttp thread, before the UI work is posted.
                    columnCount = plans.size
                    val displayList = convertPlansToDisplayList(plans)

                    runOnUiThread {
                        hideCardDialog()
                        adapter.updateData(displayList, columnCount)
                    }

                } catch (e: Exception) {
                    runOnUiThread {
                        hideCardDialog()
                        android.widget.Toast.makeText(this@ShoppingActivity, "解析失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Rows are grouped by duration, not by plan. For plans A and B the list is A1, B1, A3, B3, A6,
     * B6, A12, B12, so each line of the two-span grid shows one duration for both plans.
     */
    private fun convertPlansToDisplayList(plans: List<V2Plan>): List<PlanDisplayItem> {
        val result = mutableListOf<PlanDisplayItem>()
        val units = listOf("一个月", "三个月", "六个月", "十二个月")
        val prefs = getSharedPreferences("v2board", MODE_PRIVATE)
        val userPlanName = prefs.getString("user_plan_name", "") ?: ""
        val isNewUserTest = userPlanName == "新用户限时测试"

        val rows = Array(units.size) { mutableListOf<PlanDisplayItem>() }

        for ((colIndex, plan) in plans.withIndex()) {
            // The flag alternates by plan position: the plans at positions 0, 2 and 4 are VIP, and
            // 1, 3 and 5 are not.
            val isVip = colIndex % 2 == 0

            // 从字段获取价格（单位是分，转成人民币）
            val monthPrice = (plan.month_price ?: 0).toDouble() / 100
            // Only the shown month price of a plan whose name contains 黄金会员 is overridden for the
            // new-user test plan. month_price 2990 would show RMB 29.90, and the override shows
            // RMB 9.90. The order itself gets the coupon field instead.
            val finalMonthPrice = if (isNewUserTest && plan.name?.contains("黄金会员") == true) {
                9.9
            } else {
                monthPrice
            }

            rows[0].add(PlanDisplayItem(
                planName = (plan.name ?: ""),
                durationLabel = units[0],
                priceLabel = "RMB %.2f".format(finalMonthPrice),
                isVip = isVip,
                columnIndex = colIndex,
                rowIndex = 0,
                planId = plan.id ?: 0,
                cycleKey = "month_price"
            ))

            rows[1].add(PlanDisplayItem(
                planName = plan.name ?: "",
                durationLabel = units[1],
                priceLabel = "RMB %.2f".format((plan.quarter_price ?: 0).toDouble() / 100),
                isVip = isVip,
                columnIndex = colIndex,
                rowIndex = 1,
                planId = plan.id ?: 0,
                cycleKey = "quarter_price"
            ))

            rows[2].add(PlanDisplayItem(
                planName = plan.name ?: "",
                durationLabel = units[2],
                priceLabel = "RMB %.2f".format((plan.half_year_price ?: 0).toDouble() / 100),
                isVip = isVip,
                columnIndex = colIndex,
                rowIndex = 2,
                planId = plan.id ?: 0,
                cycleKey = "half_year_price"
            ))

            rows[3].add(PlanDisplayItem(
                planName = plan.name ?: "",
                durationLabel = units[3],
                priceLabel = "RMB %.2f".format((plan.year_price ?: 0).toDouble() / 100),
                isVip = isVip,
                columnIndex = colIndex,
                rowIndex = 3,
                planId = plan.id ?: 0,
                cycleKey = "year_price"
            ))
        }

        for (row in rows) {
            result.addAll(row)
        }

        return result
    }

    /**
     * rowIndex is the duration position from 0 to 3 and columnIndex is the plan's position in the
     * response. planId is 0 when the plan has no id.
     */
    data class PlanDisplayItem(
        val planName: String,  // 套餐名，如 “普通会员”
        val durationLabel: String, // 月份，如 “一个月”
        val priceLabel: String,    // 价格，如 RMB 42.00
        val isVip: Boolean,
        val columnIndex: Int,
        val rowIndex: Int,
        val planId: Int,
        val cycleKey: String
    )

    /**
     * Only the data list is mapped; Gson skips any other fields in the response.
     */
    data class V2PlanResponse(
        @SerializedName("data")
        val data: List<V2Plan>?
    )

    /**
     * A platform AlertDialog kept apart from progressDlg. hideCardDialog does not affect it.
     */
    private var loadingDialog: AlertDialog? = null

    /**
     * Built once on first use and then reused on later calls.
     */
    private fun showLoading() {
        if (loadingDialog == null) {
            val builder = AlertDialog.Builder(this)
            val dialogView = layoutInflater.inflate(R.layout.dialog_loading, null)
            dialogView.findViewById<TextView>(R.id.loading_text).text = "加载中..."

            builder.setView(dialogView)
            builder.setCancelable(false)
            loadingDialog = builder.create()
        }
        loadingDialog?.show()
    }

    /**
     * Dismisses without clearing the field, so the next showLoading shows the same instance again.
     */
    private fun hideLoading() {
        loadingDialog?.dismiss()
    }
}
