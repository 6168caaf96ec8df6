/* Stand-in for Play services' common.api.Scope (not served here): one OAuth scope. */
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
