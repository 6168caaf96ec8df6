/*
 * Background work entry point that only logs and returns success, so each scheduled run finishes
 * immediately without syncing any data.
 */
package com.nortavia.app

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(appContext: Context, params: WorkerParameters) :
  Worker(appContext, params) {
  override fun doWork(): Result {
    Log.i("SyncWorker", "Background sync triggered")
    return Result.success()
  }
}
