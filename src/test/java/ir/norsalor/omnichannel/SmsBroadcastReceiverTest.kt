/*
 * Robolectric tests of how SmsBroadcastReceiver routes SMS Retriever broadcasts to its listener.
 * One recording listener logs the consent intent on success and a marker on failure into a single
 * list. That list checks both which callback ran and the order of the calls. Only SUCCESS and
 * TIMEOUT under SMS_RETRIEVED_ACTION may reach the listener.
 */
package ir.norsalor.omnichannel

import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsBroadcastReceiverTest {

    private val received = mutableListOf<Any?>()

    private val receiver = SmsBroadcastReceiver().apply {
        setSmsBroadcastReceiverListener(object : SmsBroadcastReceiver.SmsBroadcastReceiverListener {
            override fun onSuccess(intent: Intent?) {
                received += intent
            }

            override fun onFailure() {
                received += "failure"
            }
        })
    }

    /**
     * Builds the broadcast the way Play services sends it: a Status under EXTRA_STATUS and an
     * optional consent intent, null by default.
     */
    private fun receive(statusCode: Int, consentIntent: Intent? = null, action: String = SmsRetriever.SMS_RETRIEVED_ACTION) =
        receiver.onReceive(
            RuntimeEnvironment.getApplication(),
            Intent(action)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentIntent)
        )

    @Test
    fun successHandsOnTheConsentIntentAndTimeoutFails() {
        val consentIntent = Intent("consent")
        receive(CommonStatusCodes.SUCCESS, consentIntent)
        receive(CommonStatusCodes.TIMEOUT)
        // Intent has no value equality, so this passes only if the listener receives the very
        // object put into the broadcast.
        assertEquals(listOf(consentIntent, "failure"), received)
    }

    @Test
    fun otherStatusesAndActionsAreIgnored() {
        receive(CommonStatusCodes.ERROR)
        // A successful status under any other action still reaches neither callback.
        receive(CommonStatusCodes.SUCCESS, Intent("consent"), action = "other.action")
        assertEquals(emptyList<Any?>(), received)
    }
}
