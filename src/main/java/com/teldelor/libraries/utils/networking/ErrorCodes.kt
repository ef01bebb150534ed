package com.teldelor.libraries.utils.networking

/**
 * The failure a request ended in.
 */
data class ErrorCodes(val exception: Throwable)
