// Stand-in for the com.gss.eid vendor SDK, which no registry serves: not the vendor's code.
package com.gss.eid.model

import java.security.cert.X509Certificate
import java.util.Date

class User(val phoneNumber: String?, val traceId: String?, private val certificate: X509Certificate?) {

    /** Worked out from the certificate's end date each time it is asked; null without a certificate. */
    val certificateIsExpired: Boolean?
        get() = certificate?.notAfter?.before(Date())
}
