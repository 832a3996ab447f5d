// Stand-in for the com.gss.eid vendor SDK, which no registry serves: not the vendor's code.
// Enrolment makes a real key pair and a self-signed certificate and keeps them, with the user,
// in the app's SharedPreferences. Signing is no PDF signer: it copies the input to the output.
package com.gss.eid.sdk

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import com.gss.eid.model.Config
import com.gss.eid.model.SignaturePosition
import com.gss.eid.model.User

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID

object EidSDK {

    private const val VALIDITY_MS = 365L * 24 * 60 * 60 * 1000

    private var context: Context? = null
    private var config: Config? = null

    private fun preferences(): SharedPreferences? =
        context?.getSharedPreferences("gss_eid", Context.MODE_PRIVATE)

    fun init(context: Context, config: Config) {
        this.context = context.applicationContext
        this.config = config
    }

    fun eidEnrollWithoutIdentify(activity: Activity, requestCode: Int, refreshToken: String, accessToken: String) {
        val mobile = checkNotNull(config) { "EidSDK.init was not called" }.mobile
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$mobile")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now), Date(now + VALIDITY_MS), name, keys.public
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        preferences()!!.edit()
            .putString("phoneNumber", mobile)
            .putString("traceId", UUID.randomUUID().toString())
            .putString("certificate", Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
            .apply()
    }

    fun getCertificate(): Certificate? =
        preferences()?.getString("certificate", null)?.let {
            CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(it, Base64.NO_WRAP).inputStream())
        }

    fun getUser(): User? {
        val preferences = preferences() ?: return null
        val certificate = getCertificate() as X509Certificate? ?: return null
        return User(preferences.getString("phoneNumber", null), preferences.getString("traceId", null), certificate)
    }

    fun eidSignPdf(input: File, output: File, activity: Activity, flag: Boolean, callback: (Boolean) -> Unit) {
        callback(sign(input, output))
    }

    fun eidSignWithVisualPdf(
        input: File,
        output: File,
        position: SignaturePosition,
        activity: Activity,
        flag: Boolean,
        callback: (Boolean) -> Unit
    ) {
        callback(File(activity.filesDir, "gss_eid_signature.png").isFile && sign(input, output))
    }

    private fun sign(input: File, output: File): Boolean {
        if (getUser()?.certificateIsExpired != false || !input.isFile) return false
        input.copyTo(output, overwrite = true)
        return true
    }
}
