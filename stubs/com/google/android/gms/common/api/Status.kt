/* Stand-in for Play services' common.api.Status (not served here): a status code, 0 is success. */
package com.google.android.gms.common.api

class Status(val statusCode: Int) {
    val isSuccess: Boolean get() = statusCode <= 0
}
