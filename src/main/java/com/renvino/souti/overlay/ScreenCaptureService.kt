package com.renvino.souti.overlay

import android.app.Service
import android.content.Context
import android.content.Intent

// PLACEHOLDER on branch base only: issue 6 writes the real one.
class ScreenCaptureService : Service() {
    override fun onBind(intent: Intent?) = null
    companion object {
        fun start(ctx: Context, resultCode: Int, data: Intent) {}
        fun stop(ctx: Context) {}
    }
}
