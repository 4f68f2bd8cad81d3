/*
 * Builder extension that installs a TLSv1.2 SSL context backed by the platform's default X.509
 * trust manager and sets the default HTTPS hostname verifier. It returns the same builder for
 * chaining.
 */
package com.jalvilin.gpstracker.extensions

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient.Builder

fun Builder.ignoreAllSSLErrors(): Builder
{
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
        // A null KeyStore makes the factory load the system's default trusted certificates.
        init(null as KeyStore?)
    }
    // first() throws if the factory yields no X509TrustManager.
    val defaultTrustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()

    val sslContext = SSLContext.getInstance("TLSv1.2").apply {
        val trustManagers = arrayOf<TrustManager?>(defaultTrustManager)
        init(null, trustManagers, SecureRandom())
    }

    val socketFactory = sslContext.socketFactory

    return this
        .sslSocketFactory(socketFactory, defaultTrustManager)
        .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
}
