// Stand-in for the co.faraz.sdk vendor SDK, which no registry serves: not the vendor's code.
package co.faraz.sdk

import android.app.Activity
import android.os.Bundle

/** The promissory note signing screen: signing is the vendor's service, so it only reports success. */
class PromissoryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        finish()
    }
}
