// Stand-in for the dev update file server (not the real service): a plain HTTPS file server for a
// folder, on loopback, with a certificate the JVM it runs in is made to trust.
package com.dalvitro.stubs.updates

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * A running file server on 127.0.0.1: `GET /<path>` answers the file at that path below [folder],
 * anything else 404. The folders in `stubs/updates/` are laid out as the app reads the channel
 * (`dev/latest/VERSION`, `dev/<version>/sha256sums.txt`, `.sig` and the APK): `current` (the
 * installed version), `newer` (a newer build, signed by a stand-in key), `two-apks` and
 * `wrong-name` (broken lists).
 */
class UpdateFileServer private constructor(private val web: MockWebServer, folder: File) {
    /** The folder served; replace it to serve another one. */
    @Volatile var folder: File = folder

    /** Base URL without a trailing slash, e.g. `https://127.0.0.1:41234`. */
    val url: String get() = "https://127.0.0.1:${web.port}"

    /** Stops the server. */
    fun shutdown() = web.shutdown()

    private fun serve(request: RecordedRequest): MockResponse {
        // MockWebServer records every request; drop them so a long run does not grow.
        while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val root = folder.canonicalFile
        val file = File(root, request.requestUrl?.pathSegments.orEmpty().joinToString("/")).canonicalFile
        if (request.method != "GET" || !file.isFile || !file.path.startsWith(root.path + File.separator)) {
            return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Buffer().write(file.readBytes()))
    }

    companion object {
        /** The stand-in's certificate authority, trusted by this JVM from its first use. */
        private val ca: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("EvoMessenger update stand-in CA").build()
                .also { trust(it.certificate) }
        }

        /** Starts a server for [folder] on [port] (0 = any free port). */
        fun start(folder: File, port: Int = 0): UpdateFileServer {
            val leaf = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("127.0.0.1").build()
            val web = MockWebServer()
            web.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
            val server = UpdateFileServer(web, folder)
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = server.serve(request)
            }
            web.start(InetAddress.getByName("127.0.0.1"), port)
            return server
        }

        /**
         * What a device's user CA does: the JVM's default trust store becomes its trusted
         * certificates plus [cert] (system property `javax.net.ssl.trustStore`).
         */
        private fun trust(cert: X509Certificate) {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            val trusted = tmf.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.asList() } + cert
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            trusted.forEachIndexed { i, c -> store.setCertificateEntry("ca$i", c) }
            val file = File.createTempFile("update-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        private const val PASSWORD = "stand-in"
    }
}
