/* Stand-in for Play services' auth proxy response (not served here). */
package com.google.android.gms.auth.api.proxy

class ProxyResponse(@JvmField val googlePlayServicesStatusCode: Int)
