package com.jetbrains.toolbox.network

import okhttp3.Interceptor

/**
 * Interceptor that adds an account's credentials to requests of a download session.
 */
fun interface AuthInterceptor : Interceptor
