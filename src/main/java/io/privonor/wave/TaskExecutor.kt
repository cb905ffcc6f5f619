/*
 * Moves work onto one background thread and posts results back to the main thread.
 */
package io.privonor.wave

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs tasks one after another on a background thread. */
class TaskExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(task: () -> Unit) = executor.execute(task)
}

/** Hands the value to the block on the main thread. */
class ResultDispatcher<T>(private val value: T) {
    fun dispatch(block: (T) -> Unit) {
        // The block is always posted, never run inline, even when the caller is already on the
        // main thread.
        Handler(Looper.getMainLooper()).post { block(value) }
    }
}
