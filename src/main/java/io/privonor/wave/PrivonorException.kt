/*
 * The SDK's exception, carrying a message and an optional cause.
 */
package io.privonor.wave

class PrivonorException(message: String, cause: Throwable? = null) : Exception(message, cause)
