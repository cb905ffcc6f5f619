/*
 * A load outcome; Fail keeps a result too, so a failure still names what it was for.
 */
package io.privonor.wave.domain

import io.privonor.wave.PrivonorException

sealed class PrivonorResults<out T> {
    data class Success<out T>(val result: T) : PrivonorResults<T>()
    data class Fail<out T>(val result: T, val exception: PrivonorException) : PrivonorResults<T>()
}
