/*
 * Launches ShoppingActivity under Robolectric against the server that StandInTest starts, then
 * reads the screen, the latest dialog, toasts, started intents, the clipboard and the server's
 * kept orders to check both what the shop shows and what it sends. launch seeds the preferences
 * before the activity is created. Answers come on OkHttp threads, so each check after a request
 * goes through waitFor.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.stub.PanelStandIn
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShoppingActivityTest : StandInTest() {

    /** Starts the shop as Android does, through the manifest's launcher intent. */
    private fun launch(signedIn: Boolean = true, userPlanName: String? = null): ActivityController<ShoppingActivity> {
        val edit = prefs.edit()
        // server.login returns a token the server itself accepts, so the shop's calls pass its
        // sign-in check without going through LoginActivity.
        if (signedIn) edit.putString("auth_data", server.login(PanelStandIn.EMAIL, PanelStandIn.PASSWORD))
        if (userPlanName != null) edit.putString("user_plan_name", userPlanName)
        edit.commit()
        // The !! fails the launch outright when the package declares no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(ShoppingActivity::class.java, intent).setup()
    }

    /** The grid's cells as the adapter binds them. */
    private fun cells(activity: ShoppingActivity): List<View> {
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as ShoppingAdapter
        // Creating and binding a holder per position gives each item its own view, whatever the
        // RecyclerView itself has laid out.
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    private fun loadedCells(activity: ShoppingActivity): List<View> {
        val adapter = activity.findViewById<RecyclerView>(R.id.rv).adapter!!
        // Eight cells: two plans times four periods.
        waitFor("the plans") { adapter.itemCount == 8 }
        return cells(activity)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The Alipay link that the shop builds for an order of the stand-in. */
    private fun alipayLink(tradeNo: String) = "alipays://platformapi/startapp?saId=10000007&qrcode=" +
        URLEncoder.encode("$base/pay?orderId=$tradeNo", "UTF-8")

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun withoutTokenTheLoadingCardClosesAndTheBackArrowCloses() {
        val activity = launch(signedIn = false).get()
        // The latest dialog is the loading card, already closed with its texts set, and the
        // requestCount check below shows no call went out without a token.
        assertFalse(latestDialog().isShowing)
        assertEquals("请稍候", latestDialog().text(R.id.tvTitle))
        assertEquals("正在加载套餐…", latestDialog().text(R.id.tvMessage))
        assertEquals(0, cells(activity).size)
        assertEquals(0, server.requestCount)
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun plansFillTheGridRowByRow() {
        val activity = launch().get()
        val cells = loadedCells(activity)
        // Cells run period by period with one plan per column, so the two plans alternate; prices
        // are cents over 100, e.g. 4200 reads RMB 42.00. The first plan has no year price and its
        // cell is expected to read RMB 0.00.
        assertEquals(
            listOf(
                "普通会员 一个月 RMB 15.00", "黄金会员 一个月 RMB 30.00",
                "普通会员 三个月 RMB 42.00", "黄金会员 三个月 RMB 85.00",
                "普通会员 六个月 RMB 80.00", "黄金会员 六个月 RMB 160.00",
                "普通会员 十二个月 RMB 0.00", "黄金会员 十二个月 RMB 300.00"
            ),
            cells.map { "${it.text(R.id.tv_vip_text)} ${it.text(R.id.tv_time)} ${it.text(R.id.tv_usd)}" }
        )
        // cells[0] belongs to the first plan and cells[1] to the second, so only the first plan's
        // cells show the title group.
        assertEquals(View.VISIBLE, cells[0].findViewById<View>(R.id.group_vip_title).visibility)
        assertEquals(View.GONE, cells[1].findViewById<View>(R.id.group_vip_title).visibility)
        assertFalse("loading card closed", latestDialog().isShowing)
    }

    @Test
    fun loadFailuresAreToasted() {
        // Binding port 0 and closing the socket at once gives a just-freed port, so the connection
        // is normally refused and the network-failure branch runs.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("ang.api.base", "http://127.0.0.1:$closedPort")
        launch()
        waitFor("the network failure") { ShadowToast.getTextOfLatestToast()?.startsWith("加载失败: ") == true }
        assertFalse(latestDialog().isShowing)

        // Under this prefix every path is unknown to the server, which answers 404 with the plain
        // body "Not Found"; that body is not JSON, so the parse-failure branch runs.
        System.setProperty("ang.api.base", "$base/not-the-panel")
        launch()
        waitFor("the parse failure") { ShadowToast.getTextOfLatestToast()?.startsWith("解析失败: ") == true }
    }

    @Test
    fun newUserOfferShowsAndOrdersTheGoldMonthWithTheCoupon() {
        // A user_plan_name in the preferences brings the new-user offer: only the second plan's
        // month cell drops from RMB 30.00 to RMB 9.90.
        val activity = launch(userPlanName = "新用户限时测试").get()
        val cells = loadedCells(activity)
        assertEquals("RMB 9.90", cells[1].text(R.id.tv_usd))
        assertEquals("RMB 15.00", cells[0].text(R.id.tv_usd))

        // Advancing the main looper's clock by one second runs the posted work that brings up the
        // offer card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("限时优惠", latestDialog().text(R.id.tvTitle))
        assertEquals("我知道了", latestDialog().text(R.id.btnLogin))

        cells[1].performClick()
        waitFor("the order") { server.orders.isNotEmpty() }
        val order = server.orders.values.single()
        // The offer reaches the server only as coupon_code; plan and period stay those of the
        // tapped cell.
        assertEquals(2, order.planId)
        assertEquals("month_price", order.period)
        assertEquals("koiBiNBm", order.couponCode)
    }

    @Test
    fun signedOutTapAsksToSignIn() {
        val activity = launch().get()
        val cell = loadedCells(activity)[0]
        // The token is removed only after the plans have loaded, so the grid is filled but the tap
        // finds no sign-in.
        prefs.edit().remove("auth_data").commit()

        cell.performClick()
        val dialog = latestDialog()
        assertEquals("未登录", dialog.text(R.id.tvTitle))
        // btnCancel only closes the prompt; the second tap's btnLogin starts LoginActivity, and
        // neither path creates an order.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)

        cell.performClick()
        latestDialog().findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(server.orders.isEmpty())
    }

    @Test
    fun buyingOpensAlipayAndTheNextResumeClosesTheShop() {
        val controller = launch()
        val activity = controller.get()
        // Row by row, cells[2] is the first plan's quarter, hence planId 1 and quarter_price
        // below.
        loadedCells(activity)[2].performClick()
        // The creating-order card is up before any answer comes back, so it is read at once,
        // without waitFor.
        assertEquals("正在创建订单…", latestDialog().text(R.id.tvMessage))
        // peek leaves the started intent queued, so nextStartedActivity below can still take it.
        waitFor("Alipay to open") { shadowOf(activity).peekNextStartedActivity() != null }

        val order = server.orders.values.single()
        assertEquals(1, order.planId)
        assertEquals("quarter_price", order.period)
        assertNull(order.couponCode)
        // The server keeps the method form value as sent, so this is the exact value the shop
        // checked out with.
        assertEquals("20", order.checkoutMethod)
        assertEquals(Uri.parse(alipayLink(order.tradeNo)), shadowOf(activity).nextStartedActivity.data)
        // Pausing and resuming stands for the return from the payment app; the shop must finish on
        // that resume.
        controller.pause().resume()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAlipayTheBridgeLinkIsCopied() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no installed activity matches, so the shop takes its copy-to-clipboard path.
        shadowOf(app).checkActivities(true)
        val activity = launch().get()
        loadedCells(activity)[0].performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        waitFor("the copied link") { clipboard.hasPrimaryClip() }

        // The single order's key is its trade number, from which the expected scheme is rebuilt.
        val scheme = alipayLink(server.orders.keys.single())
        assertEquals(
            "https://render.alipay.com/p/s/i/?scheme=" + URLEncoder.encode(scheme, "UTF-8"),
            clipboard.primaryClip!!.getItemAt(0).text.toString()
        )
    }

    @Test
    fun orderFailuresShowTheErrorOrCloseTheCard() {
        val activity = launch().get()
        val cells = loadedCells(activity)
        // cells[6] is the first plan's year, which the server refuses with the message checked
        // below, so no order is kept.
        cells[6].performClick()
        waitFor("the error card") { latestDialog().text(R.id.tvTitle) == "出错了" }
        val message = latestDialog().text(R.id.tvMessage)
        assertTrue(message, message.startsWith("下单失败: ") && "该订阅周期无法进行购买" in message)
        assertTrue(server.orders.isEmpty())
        latestDialog().findViewById<View>(R.id.btnLogin).performClick()

        // With order detail answered by a 500 while order save still works, the order is kept but
        // checkout never runs, so its checkoutMethod stays null.
        server.failing.add("/api/v1/user/order/detail")
        cells[0].performClick()
        val card = latestDialog()
        waitFor("the detail failure") { ShadowToast.getTextOfLatestToast()?.startsWith("获取订单详情失败: ") == true }
        assertFalse("creating-order card closed", card.isShowing)
        assertNull(server.orders.values.single().checkoutMethod)
    }

    @Test
    fun publicCallsCheckOutAndReportPayment() {
        val activity = launch(signedIn = false).get()
        var error: String? = null
        // The assertion follows without waitFor, so without a token checkoutOrder calls onErr
        // synchronously, before any request.
        activity.checkoutOrder("1", 20, " ", onOk = {}, onErr = { error = it })
        assertEquals("未登录：缺少 Authorization", error)

        // The order is made on the server directly, not through the shop, so only checkVmqOrder is
        // exercised here.
        val order = server.saveOrder(2, "month_price", null)!!
        var code: Int? = null
        activity.checkVmqOrder(order.tradeNo, onOk = { code = it.getInt("code") }, onErr = { error = it })
        waitFor("the unpaid answer") { code != null }
        // The pay server answers code -1 while an order is unpaid and 1 only after markPaid.
        assertEquals(-1, code)

        server.markPaid(order.tradeNo)
        code = null
        activity.checkVmqOrder(order.tradeNo, onOk = { code = it.getInt("code") }, onErr = { error = it })
        waitFor("the paid answer") { code != null }
        assertEquals(1, code)
    }
}
