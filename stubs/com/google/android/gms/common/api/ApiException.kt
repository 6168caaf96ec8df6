/* Stand-in for Play services' common.api.ApiException (not served here). */
package com.google.android.gms.common.api

class ApiException(status: Status) : Exception("${status.statusCode}: API call failed") {
    val statusCode: Int = status.statusCode
}
