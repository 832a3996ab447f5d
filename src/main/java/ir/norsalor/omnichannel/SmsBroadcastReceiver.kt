/*
 * Receives SMS Retriever broadcasts and passes the outcome to one listener. On success the
 * listener gets the consent intent from the extras, and on timeout it gets a failure call. The
 * listener must be set through setSmsBroadcastReceiverListener before a broadcast arrives, since a
 * missing one throws NullPointerException. Other actions and status codes are ignored.
 */
package ir.norsalor.omnichannel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver : BroadcastReceiver() {

    interface SmsBroadcastReceiverListener {
        fun onSuccess(intent: Intent?)
        fun onFailure()
    }


    private var smsBroadcastReceiverListener: SmsBroadcastReceiverListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras!!
            val smsRetrieverStatus = extras[SmsRetriever.EXTRA_STATUS] as Status

            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.SUCCESS -> {

                    // The consent intent may be absent, in which case onSuccess receives null.
                    val consentIntent: Intent? = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)

                    smsBroadcastReceiverListener!!.onSuccess(consentIntent)
                }
                CommonStatusCodes.TIMEOUT ->
                    smsBroadcastReceiverListener!!.onFailure()
            }
        }
    }

    fun setSmsBroadcastReceiverListener(smsBroadcastReceiverListener: SmsBroadcastReceiverListener?) {
        this.smsBroadcastReceiverListener = smsBroadcastReceiverListener
    }
}
