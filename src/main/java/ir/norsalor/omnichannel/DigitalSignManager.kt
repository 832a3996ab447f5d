/*
 * Starts one of three signing screens from the host activity with startActivityForResult. Each
 * screen gets the caller's values and a license string read from app resources as intent extras.
 * The contract and promissory paths first initialize DigitalSignClass with the mobile number and
 * license, and they stop early if that number is not registered. A started screen's result returns
 * to the host activity's onActivityResult under the request code set here. The callbacks report
 * only early stops or a screen that cannot be started.
 */
package ir.norsalor.omnichannel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

import co.faraz.sdk.ContractLoanActivity
import co.faraz.sdk.DigitalSignActivity
import co.faraz.sdk.PromissoryActivity
import co.faraz.sdk.utils.DigitalSignClass

import ir.bama.app.R

class DigitalSignManager(private val activity: Activity) {

    /**
     * Reads the license from string resources on every call, so each intent carries the value the
     * resources hold at launch.
     */
    private fun getLicense(): String =
        activity.applicationContext.getString(R.string.digital_sign_license)


    /**
     * Has no callback and no registration check, so a screen that cannot be started leaves no
     * result at all.
     */
    fun openDigitalSign(
        mobile: String,
        secretData: String,
        processKey: String,
        requestId: String,
        isSignPaid: Boolean?,
        payDigitalSignData: String?,
        baseUrl: String,
        ekycAppKey: String
    ) {
        try {
            val intent = Intent(activity, DigitalSignActivity::class.java).apply {
                putExtra("mobileNumber", mobile)
                putExtra("secretData", secretData)
                putExtra("isSignPaid", isSignPaid)
                putExtra("processKey", processKey)
                putExtra("payDigitalSignData", payDigitalSignData)
                putExtra("requestId", requestId)
                putExtra("baseUrl", baseUrl)
                putExtra("ekycAppKey", ekycAppKey)
                putExtra("digitalSignLicense", getLicense())
                // Both values are copied from the intent that started the host activity. A missing
                // intent gives null extras, and a missing billPaymentStatus key gives false.
                putExtra("billPaymentStatus", activity.intent?.getBooleanExtra("billPaymentStatus", false))
                putExtra("nationalCode", activity.intent?.getStringExtra("nationalCode"))
            }
            // The request code tells the paid and unpaid flows apart in onActivityResult:
            // isSignPaid true gives 1300, while false or null gives 1200.
            val requestCode = if (isSignPaid ?: false) 1300 else 1200
            activity.startActivityForResult(intent, requestCode)

        } catch (e: ActivityNotFoundException) {
        }
    }

    fun signContractFile(
        secretData: String,
        mobile: String,
        contractPath: String,
        processKey: String,
        requestId: String,
        baseUrl: String,
        callback: (String?) -> Unit
    ) {
        DigitalSignClass().initializeSign(activity, mobile, getLicense())

        // An unregistered number reports an empty string, while a screen that cannot start reports
        // null, so the caller can tell the two cases apart. A started screen returns its result
        // under request code 1600.
        if (!DigitalSignClass().isRegisteredSign(mobile)) {
            callback("")
            return
        }

        try {
            val intent = Intent(activity, ContractLoanActivity::class.java).apply {
                putExtra("mobileNumber", mobile)
                putExtra("secretData", secretData)
                putExtra("contractPath", contractPath)
                putExtra("processKey", processKey)
                putExtra("requestId", requestId)
                putExtra("baseUrl", baseUrl)
                putExtra("digitalSignLicense", getLicense())
            }
            activity.startActivityForResult(intent, 1600)
        } catch (e: ActivityNotFoundException) {
            callback(null)
        }
    }

    fun startPromissoryProcess(
        secretData: String,
        mobile: String,
        fileId: String,
        processKey: String,
        baseUrl: String,
        callback: (Boolean) -> Unit
    ) {
        DigitalSignClass().initializeSign(activity, mobile, getLicense())

        // An unregistered number and a screen that cannot start both report false. A started
        // screen returns under request code 1500.
        if (!DigitalSignClass().isRegisteredSign(mobile)) {
            callback(false)
            return
        }

        try {
            val intent = Intent(activity, PromissoryActivity::class.java).apply {
                putExtra("mobileNumber", mobile)
                putExtra("secretData", secretData)
                putExtra("fileId", fileId)
                putExtra("processKey", processKey)
                putExtra("baseUrl", baseUrl)
                putExtra("digitalSignLicense", getLicense())
            }
            activity.startActivityForResult(intent, 1500)
        } catch (e: ActivityNotFoundException) {
            callback(false)
        }
    }
}
