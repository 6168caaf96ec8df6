/*
 * Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks), which is not
 * served here: only the members this app calls. Listeners run on the main thread, as Play
 * services runs them.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private var done = false
    private var result: T? = null
    private var exception: Exception? = null

    @Synchronized
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (done) deliver(listOf(listener), emptyList()) else successListeners.add(listener)
        return this
    }

    @Synchronized
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (done) deliver(emptyList(), listOf(listener)) else failureListeners.add(listener)
        return this
    }

    @Synchronized
    internal fun complete(value: T?, error: Exception?) {
        check(!done) { "Task is already complete" }
        done = true
        result = value
        exception = error
        deliver(successListeners.toList(), failureListeners.toList())
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(onSuccess: List<OnSuccessListener<T>>, onFailure: List<OnFailureListener>) {
        val error = exception
        val value = result as T
        main.post {
            if (error != null) onFailure.forEach { it.onFailure(error) } else onSuccess.forEach { it.onSuccess(value) }
        }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}
