/*
 * Drives LoginActivity under Robolectric against the PanelStandIn server that StandInTest starts.
 * signIn fills both fields and clicks, and each test then waits for the network callback to reach
 * the main looper. The right password must leave a server-issued token in the preferences and
 * finish the screen; a wrong one must show the server's message, store nothing and keep the screen
 * open.
 */
package com.belvetec.ang.ui

import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.stub.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {

    private fun signIn(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_email).setText(PanelStandIn.EMAIL)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<TextView>(R.id.btn_login).performClick()
        return activity
    }

    @Test
    fun signInStoresTheTokenAndCloses() {
        val activity = signIn(PanelStandIn.PASSWORD)
        waitFor("the screen to close") { activity.isFinishing }
        val token = prefs.getString("auth_data", null)
        // Membership in server.tokens, not just a non-null value, shows that the stored token came
        // from this run's sign-in.
        assertTrue("stored token $token was issued by the panel", token != null && token in server.tokens)
    }

    @Test
    fun refusedSignInSaysWhyAndStoresNothing() {
        val activity = signIn("wrong")
        val error = activity.findViewById<TextView>(R.id.tv_error)
        waitFor("the refusal") { error.text.isNotEmpty() }
        assertEquals("登录失败: 邮箱或密码错误", error.text.toString())
        assertNull(prefs.getString("auth_data", null))
        assertFalse(activity.isFinishing)
    }
}
