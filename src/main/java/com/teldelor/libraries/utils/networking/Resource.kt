/*
 * Pairs a request's data with its state: Loading, Success, or an Error carrying the failure.
 */
package com.teldelor.libraries.utils.networking

data class Resource<out T>(val status: Status, val data: T?) {
    sealed class Status {
        data class Error(val error: ErrorCodes) : Status()
        object Loading : Status()
        object Success : Status()
    }
}
