package com.teldelor.libraries.utils.networking

class ResponseHandler {
    /**
     * Runs the request. An HTTP error status (retrofit2.HttpException) or a failed connection becomes
     * Status.Error carrying that exception.
     */
    suspend fun <T> handleRequest(call: suspend () -> T): Resource<T> {
        return try {
            Resource(Resource.Status.Success, call())
        } catch (ex: Exception) {
            Resource(Resource.Status.Error(ErrorCodes(ex)), null)
        }
    }
}
