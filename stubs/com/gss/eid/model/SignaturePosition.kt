// Stand-in for the com.gss.eid vendor SDK, which no registry serves: not the vendor's code.
package com.gss.eid.model

class SignaturePosition(val x: Float, val y: Float, val width: Float, val height: Float, val page: Int)
