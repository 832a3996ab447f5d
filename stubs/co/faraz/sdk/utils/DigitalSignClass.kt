// Stand-in for the co.faraz.sdk vendor SDK, which no registry serves: not the vendor's code.
package co.faraz.sdk.utils

import android.content.Context

/**
 * Registration state of the signing SDK. It lives in the app's SharedPreferences, written by
 * DigitalSignActivity, so every new instance sees it once the SDK has been initialized.
 */
class DigitalSignClass {

    fun initializeSign(context: Context, mobile: String, license: String) {
        Companion.context = context.applicationContext
    }

    fun isRegisteredSign(mobile: String): Boolean =
        context?.let { mobile in registered(it) } ?: false

    companion object {
        private var context: Context? = null

        private fun preferences(context: Context) =
            context.getSharedPreferences("co_faraz_sdk", Context.MODE_PRIVATE)

        private fun registered(context: Context): Set<String> =
            preferences(context).getStringSet("registered", null) ?: emptySet()

        internal fun register(context: Context, mobile: String?) {
            mobile ?: return
            preferences(context).edit().putStringSet("registered", registered(context) + mobile).apply()
        }
    }
}
