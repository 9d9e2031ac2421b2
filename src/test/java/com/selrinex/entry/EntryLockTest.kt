/*
 * Covers the subscription lock screen and renewal at app start, using plain Robolectric activity
 * controllers. The first test starts SubscriptionActivity directly for a lapsed agent row. It
 * checks the title and that the two buttons start RenewalActivity, with the agent's mobile and
 * name, and AddWalletBalanceActivity. The second test seeds an agent 47 hours from expiry with
 * auto-renew on, starts SplashActivity and runs the main looper past its delay. It then checks
 * that the plan was extended, the wallet charged, and MainActivity opened.
 */
package com.selrinex.entry

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selrinex.*
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.util.UserSession
import com.selrinex.v2.AddWalletBalanceActivity
import com.selrinex.v2.RenewalActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The plain-View lock screen, and auto-renewal when the app starts (no compose rule in this class). */
@RunWith(RobolectricTestRunner::class)
class EntryLockTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L

    @Test
    fun lockButtonsOpenRenewalAndWallet() {
        // An expiry one day in the past makes the plan lapsed.
        DatabaseHelper(app).insertAgent(Agent(name = "Lock Shop", mobile = "9811100003", password = "pw", address = "a",
            expiryDate = System.currentTimeMillis() - day))
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java,
            Intent(app, SubscriptionActivity::class.java).putExtra("AGENT_MOBILE", "9811100003")).setup().get()
        assertEquals("Aapka free trial / plan expire ho gaya hai!", activity.findViewById<TextView>(R.id.tvTitle).text.toString())

        activity.findViewById<TextView>(R.id.btnBuySubscription).performClick()
        // nextStartedActivity removes the intent from the queue, so the later call sees only the
        // wallet screen's start.
        val renew = shadowOf(activity).nextStartedActivity
        assertEquals(RenewalActivity::class.java.name, renew.component?.className)
        assertEquals("9811100003", renew.getStringExtra("agent_mobile"))
        assertEquals("Lock Shop", renew.getStringExtra("agent_name"))

        activity.findViewById<TextView>(R.id.btnAddWallet).performClick()
        assertEquals(AddWalletBalanceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun autoRenewOnStartRenewsAgentWithUnder48Hours() {
        val db = DatabaseHelper(app)
        // 47 hours is just inside the 48-hour window named by the test.
        val expiry = System.currentTimeMillis() + 47 * 3_600_000L
        db.insertAgent(Agent(name = "Auto Shop", mobile = "9811100004", password = "pw", address = "a", expiryDate = expiry,
            walletBalance = 150.0, autoRenew = true))
        UserSession(app).saveSession("9811100004", "Auto Shop", "AGENT")

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Moving the main looper clock forward 1300 ms runs the splash screen's delayed work;
        // without it nothing is renewed or started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))

        // The 30 days are added to the old expiry, not to now, and the wallet goes from 150 to 50,
        // so one renewal costs 100.
        assertEquals(expiry + 30 * day, db.getAgentByMobile("9811100004")!!.expiryDate)
        assertEquals(50.0, db.getAgentWalletBalance("9811100004"), 0.001)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
