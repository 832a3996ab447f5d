/*
 * Robolectric tests that fix which signing screen DigitalSignManager starts for result, with which
 * request code and with exactly which extras. A plain Activity hosts the manager. Each launch is
 * read back from that activity's shadow queue of started-for-result intents, which also removes
 * it. Registration is faked by creating the registration screen from the intent the manager has
 * just started, and contract and promissory calls must start nothing before it. Last, launches are
 * made to fail and the values the callbacks collected are compared in order.
 */
package ir.norsalor.omnichannel

import android.app.Activity
import android.content.Intent

import co.faraz.sdk.ContractLoanActivity
import co.faraz.sdk.DigitalSignActivity
import co.faraz.sdk.PromissoryActivity

import ir.bama.app.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class DigitalSignManagerTest {

    /**
     * The registration extras expected below include these two, so the manager is expected to pass
     * on the host intent's extras too.
     */
    private val activity = Robolectric.buildActivity(
        Activity::class.java,
        Intent().putExtra("billPaymentStatus", true).putExtra("nationalCode", "0012345678")
    ).setup().get()

    private val manager = DigitalSignManager(activity)
    private val mobile = "09120000000"
    private val license get() = activity.getString(R.string.digital_sign_license)

    /**
     * Each call removes the next recorded launch from the queue, so a second call sees the launch
     * after it, or null once none is left.
     */
    private fun started(): IntentForResult? = shadowOf(activity).nextStartedActivityForResult

    /**
     * The extras must match the map exactly, so an added or missing key fails just as a wrong
     * value does.
     */
    private fun assertStarted(screen: Class<*>, requestCode: Int, extras: Map<String, Any?>) {
        val started = started()!!
        assertEquals(requestCode, started.requestCode)
        assertEquals(screen.name, started.intent.component!!.className)
        val bundle = started.intent.extras!!
        assertEquals(extras, bundle.keySet().associateWith { bundle.get(it) })
    }

    private fun openDigitalSign(isSignPaid: Boolean?) =
        manager.openDigitalSign(mobile, "secret", "process", "request", isSignPaid, "pay", "https://sign.test", "app-key")

    /**
     * Creating the screen runs its onCreate with the manager's own intent and its mobileNumber
     * extra. Because started() has emptied the queue, later checks see only later launches.
     */
    private fun register() {
        openDigitalSign(true)
        Robolectric.buildActivity(DigitalSignActivity::class.java, started()!!.intent).create()
    }

    /**
     * From here on, a launch throws when no declared activity resolves its intent, which drives
     * the manager's failure path.
     */
    private fun failLaunches() = shadowOf(activity.application).checkActivities(true)

    @Test
    fun openDigitalSignStartsRegistrationWithEveryExtra() {
        openDigitalSign(true)
        assertStarted(
            DigitalSignActivity::class.java, 1300, mapOf(
                "mobileNumber" to mobile, "secretData" to "secret", "isSignPaid" to true, "processKey" to "process",
                "payDigitalSignData" to "pay", "requestId" to "request", "baseUrl" to "https://sign.test",
                "ekycAppKey" to "app-key", "digitalSignLicense" to license, "billPaymentStatus" to true,
                "nationalCode" to "0012345678"
            )
        )
        // assertStarted has already taken the first launch, so this reads the second: a null
        // isSignPaid gives 1200 instead of 1300.
        openDigitalSign(null)
        assertEquals(1200, started()!!.requestCode)
    }

    @Test
    fun signContractFileStartsTheContractScreenOnlyForARegisteredMobile() {
        val results = mutableListOf<String?>()
        val sign = { manager.signContractFile("secret", mobile, "/contracts/7/a", "process", "request", "https://sign.test") { results += it } }
        sign()
        assertNull(started())
        register()
        sign()
        assertStarted(
            ContractLoanActivity::class.java, 1600, mapOf(
                "mobileNumber" to mobile, "secretData" to "secret", "contractPath" to "/contracts/7/a",
                "processKey" to "process", "requestId" to "request", "baseUrl" to "https://sign.test",
                "digitalSignLicense" to license
            )
        )
        failLaunches()
        sign()
        // The three calls invoke the callback only twice in all.
        assertEquals(listOf("", null), results)
    }

    @Test
    fun startPromissoryProcessStartsThePromissoryScreenOnlyForARegisteredMobile() {
        val results = mutableListOf<Boolean>()
        val start = { manager.startPromissoryProcess("secret", mobile, "42", "process", "https://sign.test") { results += it } }
        start()
        assertNull(started())
        register()
        start()
        assertStarted(
            PromissoryActivity::class.java, 1500, mapOf(
                "mobileNumber" to mobile, "secretData" to "secret", "fileId" to "42", "processKey" to "process",
                "baseUrl" to "https://sign.test", "digitalSignLicense" to license
            )
        )
        failLaunches()
        start()
        // As with contracts, three calls yield just two values, both false.
        assertEquals(listOf(false, false), results)
    }
}
