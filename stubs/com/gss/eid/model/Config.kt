// Stand-in for the com.gss.eid vendor SDK, which no registry serves: not the vendor's code.
package com.gss.eid.model

class Config(val license: String, val nationalCode: String?, val mobile: String)
