package com.example.tv

import android.app.Application
import android.content.Context
import coil.imageLoader

class GlobalFlixTvApplication : Application() {
    companion object {
        /** Frees the image loader's memory cache, so that the player has the memory. */
        fun clearImageMemoryForPlayback(context: Context) {
            context.applicationContext.imageLoader.memoryCache?.clear()
        }
    }
}
