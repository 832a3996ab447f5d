// Stand-in for the co.faraz.sdk vendor SDK, which no registry serves: not the vendor's code.
package co.faraz.sdk

import android.app.Activity
import android.os.Bundle

import co.faraz.sdk.utils.DigitalSignClass

/** The registration screen: records the mobile it was started for as registered. */
class DigitalSignActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DigitalSignClass.register(this, intent.getStringExtra("mobileNumber"))
        setResult(RESULT_OK)
        finish()
    }
}
