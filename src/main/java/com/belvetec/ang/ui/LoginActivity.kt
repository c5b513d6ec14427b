/*
 * Reads the two fields on a button tap and sends them as a form POST through the one OkHttpClient
 * this screen holds. The answer arrives on an OkHttp thread, so each view change and the
 * preference write are posted back with runOnUiThread. Success needs both a 2xx status and a
 * non-empty data.auth_data, so a 200 that carries no token still counts as a refusal.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.util.api
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Sign-in screen: posts email and password to the panel, stores the returned auth_data under
 * SharedPreferences "v2board", key "auth_data", and closes. A refusal is shown and nothing stored.
 */
class LoginActivity : BaseActivity() {

    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    private fun login() {
        // The email is trimmed but the password is sent exactly as typed, so spaces inside or
        // around it are kept.
        val form = FormBody.Builder()
            .add("email", findViewById<EditText>(R.id.et_email).text.toString().trim())
            .add("password", findViewById<EditText>(R.id.et_password).text.toString())
            .build()
        val request = Request.Builder().url(api("/passport/auth/login")).post(form).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showError("登录失败: ${e.message}") }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the lookups below yield
                // empty strings rather than throwing on the callback thread.
                val root = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
                val authData = root.optJSONObject("data")?.optString("auth_data").orEmpty()
                runOnUiThread {
                    if (response.isSuccessful && authData.isNotEmpty()) {
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so the token can be read as soon as the screen closes.
                        getSharedPreferences("v2board", MODE_PRIVATE).edit().putString("auth_data", authData).apply()
                        finish()
                    } else {
                        // The server's message is shown when present; when it is absent or blank
                        // the status code is shown instead, e.g. "HTTP 500".
                        showError("登录失败: " + root.optString("message").ifBlank { "HTTP ${response.code}" })
                    }
                }
            }
        })
    }

    private fun showError(message: String) {
        findViewById<TextView>(R.id.tv_error).text = message
    }
}
