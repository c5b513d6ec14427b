// Stand-in for the panel (sign-in, plans, orders) and the pay server that the app calls: not the
// real services, which can't be had here. It answers only the paths the app calls, from its own
// small plan data, the tokens it issues and the orders it keeps, on a free loopback port
// (MockWebServer does the HTTP). Orders stay unpaid unless a test's own call marks them paid.
package com.belvetec.ang.stub

import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class PanelStandIn : Dispatcher() {

    class Order(val tradeNo: String, val planId: Int, val period: String, val couponCode: String?) {
        @Volatile var paid = false
        @Volatile var checkoutMethod: String? = null
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val users = mapOf(EMAIL to PASSWORD)
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val orders = ConcurrentHashMap<String, Order>()
    private val orderCount = AtomicInteger()
    /** Paths answered with a 500, as by a panel that is down for them; only a test's own call adds one. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Prices in cents by period; null: that period can't be bought. */
    private val plans = listOf(
        plan(1, "普通会员", 1500, 4200, 8000, null),
        plan(2, "黄金会员", 3000, 8500, 16000, 30000)
    )

    /** Starts on a free loopback port and returns its base URL, e.g. http://127.0.0.1:40123. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    /** How many requests have reached the stand-in. */
    val requestCount get() = server.requestCount

    /** A new token for a known user with the right password, else null. */
    fun login(email: String, password: String): String? =
        if (users[email] == password) ("Bearer " + UUID.randomUUID()).also { tokens.add(it) } else null

    /** The kept order, or null when the plan is unknown or can't be bought for that period. */
    fun saveOrder(planId: Int?, period: String, couponCode: String?): Order? {
        val plan = plans.firstOrNull { it.getInt("id") == planId } ?: return null
        if (period !in PERIODS || plan.isNull(period)) return null
        val tradeNo = "%d%04d".format(System.currentTimeMillis(), orderCount.incrementAndGet())
        return Order(tradeNo, plan.getInt("id"), period, couponCode).also { orders[tradeNo] = it }
    }

    fun markPaid(tradeNo: String) {
        orders.getValue(tradeNo).paid = true
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val form = request.body.readUtf8().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val signedIn = request.getHeader("Authorization")?.let { it in tokens } == true
        if (url.encodedPath in failing) return refuse(500, "服务器错误")
        if (url.encodedPath.startsWith("/api/v1/user/") && !signedIn) return refuse(403, "未登录或登陆已过期")
        return when ("${request.method} ${url.encodedPath}") {
            "POST /api/v1/passport/auth/login" ->
                login(form["email"].orEmpty(), form["password"].orEmpty())
                    ?.let { ok(JSONObject().put("auth_data", it)) } ?: refuse(400, "邮箱或密码错误")
            "GET /api/v1/user/plan/fetch" -> ok(JSONArray(plans))
            "POST /api/v1/user/order/save" ->
                saveOrder(form["plan_id"]?.toIntOrNull(), form["period"].orEmpty(), form["coupon_code"])
                    ?.let { ok(it.tradeNo) } ?: refuse(400, "该订阅周期无法进行购买")
            "GET /api/v1/user/order/detail" -> orders[url.queryParameter("trade_no")]?.let {
                ok(JSONObject().put("trade_no", it.tradeNo).put("plan_id", it.planId).put("period", it.period)
                    .put("coupon_code", it.couponCode ?: JSONObject.NULL).put("status", if (it.paid) 1 else 0))
            } ?: refuse(400, "订单不存在")
            "POST /api/v1/user/order/checkout" -> orders[form["trade_no"]]?.takeIf { form["method"] != null }?.let {
                it.checkoutMethod = form["method"]
                ok(JSONObject().put("pay_url", "http://${request.getHeader("Host")}/pay?orderId=${it.tradeNo}"))
            } ?: refuse(400, "订单不存在或支付方式有误")
            "GET /checkOrder" -> {
                val order = orders[url.queryParameter("orderId")]
                when {
                    order == null -> code(-1, "订单不存在")
                    order.paid -> code(1, "成功")
                    else -> code(-1, "订单未支付")
                }
            }
            else -> MockResponse().setResponseCode(404).setBody("Not Found")
        }
    }

    private fun plan(id: Int, name: String, vararg cents: Int?) = JSONObject().put("id", id).put("name", name).also {
        PERIODS.forEachIndexed { i, period -> it.put(period, cents[i] ?: JSONObject.NULL) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ok(data: Any) = json(200, JSONObject().put("data", data))

    private fun refuse(status: Int, message: String) = json(status, JSONObject().put("message", message))

    private fun code(code: Int, msg: String) = json(200, JSONObject().put("code", code).put("msg", msg))

    companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "password123"
        val PERIODS = listOf("month_price", "quarter_price", "half_year_price", "year_price")
    }
}
