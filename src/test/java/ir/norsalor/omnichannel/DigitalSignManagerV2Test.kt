/*
 * Robolectric tests of DigitalSignManagerV2 over EidSDK enrolment and PDF signing, with the files
 * checked directly in the activity's filesDir. Enrolment means initializeSdk followed by
 * createCertificate. After it, the manager must report the mobile as registered and expose the
 * certificate's details. Contract and promissory signing must give a null callback before
 * enrolment or for a bad name, and otherwise write the decoded document and report the signed
 * file's path.
 */
package ir.norsalor.omnichannel

import android.app.Activity
import android.util.Base64

import com.gss.eid.sdk.EidSDK

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class DigitalSignManagerV2Test {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = DigitalSignManagerV2(activity)
    private val mobile = "09120000000"
    /**
     * Base64.DEFAULT ends the text with a line break, and the decoded-byte checks below must still
     * match.
     */
    private val bytes = "%PDF-1.4 document".toByteArray()
    private val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)

    private fun file(name: String) = File(activity.filesDir, name)

    /**
     * Order matters: the enrolment used here takes its mobile from the config that initializeSdk
     * sets.
     */
    private fun enrol(mobile: String = this.mobile) {
        manager.initializeSdk(mobile)
        manager.createCertificate("access-token", "refresh-token")
    }

    @Test
    fun createCertificateRegistersTheMobileWithTheCertificatesDetail() {
        manager.initializeSdk(mobile)
        assertFalse(manager.isRegisteredSign(mobile))
        assertNull(manager.getCertificateDetail())

        enrol()
        assertTrue(manager.isRegisteredSign(mobile))
        // Once an enrolment is stored, a null number counts as registered, while a different
        // number does not.
        assertTrue(manager.isRegisteredSign(null))
        assertFalse(manager.isRegisteredSign("09129999999"))
        // The serial number is random on every enrolment, so the expected values are read from the
        // stored certificate rather than written as constants.
        val certificate = EidSDK.getCertificate() as X509Certificate
        // That certificate's subject holds only CN set to the mobile, so the surname and email
        // come back empty and the Latin surname is the mobile.
        assertEquals(
            mapOf(
                "sureName" to "", "emailAddress" to "", "latinSureName" to mobile,
                "serialNumber" to certificate.serialNumber.toString(),
                "startCertificateDate" to certificate.notBefore.toString(),
                "endCertificateDate" to certificate.notAfter.toString(),
                "algorithm" to certificate.sigAlgName
            ),
            manager.getCertificateDetail()
        )
    }

    @Test
    fun aStoredNumberThatIsNot11CharactersIsNotRegistered() {
        // This stored number has seven characters, and isRegisteredSign rejects it even though it
        // is the enrolled one.
        enrol("0912000")
        assertFalse(manager.isRegisteredSign("0912000"))
    }

    @Test
    fun saveSignatureFileWritesTheDecodedSignature() {
        manager.setSignature(base64)
        manager.saveSignatureFile()
        // gss_eid_signature.png in filesDir is also the file that EidSDK's visual signing checks
        // for before it signs.
        assertArrayEquals(bytes, file("gss_eid_signature.png").readBytes())
    }

    @Test
    fun signContractFileSignsTheContractNamedByThePathsThirdPart() {
        val results = mutableListOf<String?>()
        // Before enrolment this call yields null. Counting the empty part before the first slash,
        // the third part of "/a/b/c" is "b", hence Doc_b.pdf and Doc_b_signed.pdf. An empty path
        // has no third part and yields null.
        manager.signContractFile(mobile, "/a/b/c", base64) { results += it }
        enrol()
        manager.signContractFile(mobile, "/a/b/c", base64) { results += it }
        manager.signContractFile(mobile, "", base64) { results += it }
        assertEquals(listOf(null, file("Doc_b_signed.pdf").path, null), results)
        assertArrayEquals(bytes, file("Doc_b.pdf").readBytes())
        assertTrue(file("Doc_b_signed.pdf").isFile)
    }

    @Test
    fun startPromissoryProcessSignsInsideFilesDirOnly() {
        val results = mutableListOf<String?>()
        manager.startPromissoryProcess(mobile, "42", base64) { results += it }
        enrol()
        // The image is saved first because visual signing requires it to exist.
        manager.setSignature(base64)
        manager.saveSignatureFile()
        manager.startPromissoryProcess(mobile, "42", base64) { results += it }
        // This id would place Doc_x/../../y.pdf one level above filesDir, so the call must yield
        // null and write nothing there.
        manager.startPromissoryProcess(mobile, "x/../../y", base64) { results += it }
        assertEquals(listOf(null, file("Doc_42_signed.pdf").path, null), results)
        assertArrayEquals(bytes, file("Doc_42.pdf").readBytes())
        assertFalse(File(activity.filesDir.parentFile, "y.pdf").exists())
        // Android's Base64.decode throws IllegalArgumentException on input that is not Base64, and
        // the manager is expected to let it escape rather than call back.
        assertThrows(IllegalArgumentException::class.java) {
            manager.startPromissoryProcess(mobile, "43", "not base64!") {}
        }
    }
}
