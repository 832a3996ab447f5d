// Stand-in for the co.faraz.sdk vendor SDK, which no registry serves: not the vendor's code.
// Each getter reads the certificate itself. From the subject: sureName is SURNAME (2.5.4.4),
// latinSureName is CN (2.5.4.3), emailAddress is E (1.2.840.113549.1.9.1); an attribute the
// subject lacks gives "".
package co.faraz.sdk.utils

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import java.security.cert.X509Certificate

class DigitalSignCertificate(private val certificate: X509Certificate) {

    private val subject = X500Name.getInstance(certificate.subjectX500Principal.encoded)

    private fun attribute(oid: ASN1ObjectIdentifier): String =
        subject.getRDNs(oid).firstOrNull()?.let { IETFUtils.valueToString(it.first.value) } ?: ""

    fun getSureName(): String = attribute(BCStyle.SURNAME)

    fun getEmailAddress(): String = attribute(BCStyle.E)

    fun getLatinSureName(): String = attribute(BCStyle.CN)

    fun getSerialNumber(): String = certificate.serialNumber.toString()

    fun getStartCertificateDate(): String = certificate.notBefore.toString()

    fun getEndCertificateDate(): String = certificate.notAfter.toString()

    fun getAlgorithm(): String = certificate.sigAlgName
}
