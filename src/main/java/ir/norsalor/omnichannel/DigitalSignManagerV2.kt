/*
 * Wraps EidSDK to check a user's signing registration, read certificate details, enroll a
 * certificate and sign PDF documents. The signing flows initialize the SDK with the license and
 * mobile, and they confirm that the stored user matches that mobile. They then decode the caller's
 * base64 document into the app's filesDir as Doc_<name>.pdf and ask the SDK to write
 * Doc_<name>_signed.pdf. That path, or null, is reported through the callback. The contract flow
 * takes <name> from the third "/"-separated part of a path, and the promissory flow takes it from
 * fileId.
 */
package ir.norsalor.omnichannel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.util.Base64
import android.util.Log

import co.faraz.sdk.utils.DigitalSignCertificate

import com.gss.eid.model.Config
import com.gss.eid.model.SignaturePosition
import com.gss.eid.model.User
import com.gss.eid.sdk.EidSDK

import ir.bama.app.R

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.cert.X509Certificate

/**
 * Log tag shared by every Log call in this file.
 */
private const val TAG = "ContentValues"

class DigitalSignManagerV2(private val activity: Activity) {

    private fun getLicense(): String =
        activity.applicationContext.getString(R.string.digital_sign_license)

    /**
     * Holds the base64 image text that saveSignatureFile decodes to disk, so setSignature must be
     * called first.
     */
    private var signature = ""

    /**
     * Any exception from EidSDK.getUser becomes null, which isRegisteredSign treats as not
     * registered.
     */
    private fun getUserInfo(): User? {
        return try {
            EidSDK.getUser()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decodes the whole string in memory and writes it to a file that resolveInFolder accepts.
     * Malformed base64 throws IllegalArgumentException and a rejected name throws IOException;
     * both reach the caller after the streams are closed.
     */
    private fun saveBase64StringToFile(str: String, targetPath: String, fileName: String) {
        var bufferedOutputStream: OutputStream? = null
        var fos: FileOutputStream? = null

        try {
            val folder = File(targetPath)
            if (!folder.exists() && folder.isDirectory) {
                folder.mkdirs()
            }

            val file = resolveInFolder(targetPath, fileName)
                ?: throw IOException("File name outside target folder: $fileName")
            fos = FileOutputStream(file)
            bufferedOutputStream = BufferedOutputStream(fos)

            bufferedOutputStream.write(Base64.decode(str, Base64.DEFAULT))

        } finally {
            try {
                // Closing the buffered stream first flushes its bytes into fos. Close failures are
                // only printed, so an exception thrown earlier in the try is the one that
                // propagates.
                bufferedOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Canonical paths remove "." and ".." parts before the prefix test. With folder /f,
     * "Doc_1.pdf" gives /f/Doc_1.pdf and is returned, while "x/../../y.pdf" gives /y.pdf and
     * returns null. Appending the separator stops a sibling such as /f2 from matching /f.
     */
    private fun resolveInFolder(folderPath: String, fileName: String): File? {
        val folder = File(folderPath).canonicalFile
        val file = File(folder, fileName).canonicalFile
        return if (file.path.startsWith(folder.path + File.separator)) file else null
    }

    /**
     * Builds the same Doc_<token>.pdf name that signContractFileProcess later reads, so both must
     * split contractPath the same way.
     */
    private fun saveContractFile(file: String, contractPath: String) {
        Log.d(TAG, "saveContractFile1")
        val path = ContextWrapper(activity).filesDir.path
        Log.d(TAG, "saveContractFile2$path")
        val pathParts = contractPath.split("/")
        // The token is the third "/"-separated part: "/a/b/c" splits to ["", "a", "b", "c"],
        // giving "b" and Doc_b.pdf. A path with fewer than three parts throws
        // IndexOutOfBoundsException, which signContractFile reports as null.
        val token = pathParts[2]
        Log.d(TAG, "saveContractFile3$token")
        val fileName = "Doc_$token.pdf"
        Log.d(TAG, "saveContractFile4$fileName")
        saveBase64StringToFile(file, path, fileName)
        Log.d(TAG, "saveContractFile12")
    }

    private fun savePromissoryFile(file: String, fileId: String) {
        Log.d(TAG, "savePromissoryFile1")
        val path = ContextWrapper(activity).filesDir.path
        saveBase64StringToFile(file, path, "Doc_$fileId.pdf")
        Log.d(TAG, "savePromissoryFile2")
    }

    /**
     * Rebuilds the paths from contractPath without resolveInFolder; they name the file that
     * saveContractFile already checked and wrote. Any exception while building the paths or
     * starting the signing is logged and reported as null.
     */
    private fun signContractFileProcess(contractPath: String, callback: (String?) -> Unit) {
        try {
            val splitPath = contractPath.split("/")
            val token = splitPath[2]
            val directory = ContextWrapper(activity).filesDir.path
            val currentProcessedDocumentPdfPath = "$directory/Doc_$token.pdf"
            val currentSignedFilePath = "$directory/Doc_${token}_signed.pdf"

            // The SDK reports whether signing succeeded, and only then is the signed file's path
            // passed to the callback.
            EidSDK.eidSignPdf(
                File(currentProcessedDocumentPdfPath),
                File(currentSignedFilePath),
                activity,
                true,
                { isSigned -> callback(if (isSigned) currentSignedFilePath else null) }
            )
        } catch (e: Exception) {
            Log.e(TAG, "signContractFileProcess error", e)
            callback(null)
        }
    }

    /**
     * Starts enrollment through the SDK with both tokens. An ActivityNotFoundException is dropped,
     * so in that case nothing reaches the caller.
     */
    @Throws(IOException::class)
    fun createCertificate(accessToken: String, refreshToken: String) {
        try {
            EidSDK.eidEnrollWithoutIdentify(activity, 110, refreshToken, accessToken)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Returns null when the SDK has no certificate or when anything throws, including a
     * certificate that is not an X509Certificate.
     */
    fun getCertificateDetail(): Map<String, String>? {
        return try {
            val certificate = EidSDK.getCertificate()
            certificate?.let {
                val x509 = it as X509Certificate
                val detail = DigitalSignCertificate(x509)
                mapOf(
                    "sureName" to detail.getSureName(),
                    "emailAddress" to detail.getEmailAddress(),
                    "latinSureName" to detail.getLatinSureName(),
                    "serialNumber" to detail.getSerialNumber(),
                    "startCertificateDate" to detail.getStartCertificateDate(),
                    "endCertificateDate" to detail.getEndCertificateDate(),
                    "algorithm" to detail.getAlgorithm()
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Failures are only printed, so callers go on to isRegisteredSign whether or not
     * initialization worked.
     */
    fun initializeSdk(mobile: String) {
        try {
            EidSDK.init(activity, Config(getLicense(), null, mobile))
        } catch (e: Exception) {

            e.printStackTrace()
            print(e)
        }
    }

    /**
     * When a phone number is given, the stored user must have a non-null traceId, an 11-character
     * phone number equal to the given one, and an unexpired certificate. A stored 11-character
     * number passes only against the identical string. A null certificateIsExpired throws inside
     * the try and gives false.
     */
    fun isRegisteredSign(phoneNumber: String?): Boolean {
        return try {
            val userInfo = getUserInfo()

            if (phoneNumber != null) {
                if (userInfo != null && !userInfo.phoneNumber.isNullOrEmpty() && userInfo.traceId != null &&
                        userInfo.phoneNumber!!.length == 11 && userInfo.phoneNumber!! == phoneNumber &&
                        !userInfo.certificateIsExpired!!) {
                    Log.d(TAG, "isRegisteredSign: true$phoneNumber")
                    return true
                }
                return false
            }

            (userInfo?.traceId?.isNotEmpty() == true)

        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    /**
     * Writes to the fixed name gss_eid_signature.png in filesDir, and decode and write errors
     * reach the caller.
     */
    fun saveSignatureFile() {
        val path = ContextWrapper(activity).filesDir.path
        saveBase64StringToFile(signature, path, "gss_eid_signature.png")
    }

    fun setSignature(signature: String) {
        this.signature = signature
    }

    fun signContractFile(
        mobile: String,
        contractPath: String,
        contractFile: String,
        callback: (String?) -> Unit
    ) {
        initializeSdk(mobile)

        if (!isRegisteredSign(mobile)) {
            callback(null)
            return
        }

        try {
            // An empty contractPath, or one with fewer than three parts, reports null without
            // writing or signing anything.
            if (contractPath.isNotEmpty()) {
                saveContractFile(contractFile, contractPath)
                signContractFileProcess(contractPath, callback)
            } else {
                callback(null)
            }
        } catch (e: ActivityNotFoundException) {
            callback(null)
        } catch (e: IndexOutOfBoundsException) {
            callback(null)
        }
    }

    /**
     * Checks both names with resolveInFolder before signing, because fileId goes straight into
     * them. A fileId such as /../../x gives a name outside filesDir and reports null. The document
     * must already be saved as Doc_<fileId>.pdf.
     */
    fun signPromissoryFile(
        fileId: String,
        callback: (String?) -> Unit
    ) {

        val path = ContextWrapper(activity).filesDir.path
        val currentProcessedDocumentPdfPath = "$path/Doc_$fileId.pdf"
        val currentSignedFilePath = "$path/Doc_${fileId}_signed.pdf"

        if (resolveInFolder(path, "Doc_$fileId.pdf") == null ||
                resolveInFolder(path, "Doc_${fileId}_signed.pdf") == null) {
            callback(null)
            return
        }

        // The visible signature goes at a fixed SignaturePosition, and the callback receives the
        // signed path only when the SDK reports success.
        EidSDK.eidSignWithVisualPdf(
            File(currentProcessedDocumentPdfPath),
            File(currentSignedFilePath),
            SignaturePosition(500.0f, 450.0f, 50.0f, 50.0f, 0),
            activity,
            true,
            { isSigned -> callback(if (isSigned) currentSignedFilePath else null) }
        )
    }

    fun startPromissoryProcess(
        mobile: String,
        fileId: String,
        base64file: String,
        callback: (String?) -> Unit
    ) {
        initializeSdk(mobile)

        if (!isRegisteredSign(mobile)) {
            callback(null)
            return
        }

        // A file that cannot be saved, such as one whose fileId leads out of filesDir, reports
        // null. An IllegalArgumentException from malformed base64 reaches the caller.
        try {
            savePromissoryFile(base64file, fileId)
            signPromissoryFile(fileId, callback)
        } catch (e: ActivityNotFoundException) {
            callback(null)
        } catch (e: IOException) {
            callback(null)
        }
    }
}
