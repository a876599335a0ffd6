/*
 * Drives MarketplacePluginFetcher against a local HTTP server that stubs.marketplace.main starts
 * in init. The server serves two plugin zips: one plain, and one signed by ZipSigner with a newly
 * generated RSA key and a self-signed certificate. The download and certificate managers come from
 * a Koin application built from the network, test machine and test settings modules over the
 * temporary directory. The test's order matters. It lists the plugins, expects both downloads to
 * fail the signature check, then writes the certificate as PEM to dir/cacerts and expects the
 * signed download to succeed.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.CertificateManager
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsModule
import com.jetbrains.toolbox.tools.absent
import java.io.File
import java.math.BigInteger
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jetbrains.zip.signer.metadata.SignatureAlgorithm
import org.jetbrains.zip.signer.signing.DefaultSignatureProvider
import org.jetbrains.zip.signer.signing.ZipSigner
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The plugin marketplace through the app's fetcher and network module, against the stand-in
 * marketplace: search, the update of a named plugin, and the signature check of its download.
 */
class MarketplacePluginsTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("marketplace").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Port 0 makes the OS pick a free port. The socket is closed right away so the server in init
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val marketplace = MarketplaceInstance("test", "http://127.0.0.1:$port")
    /**
     * One 2048-bit RSA pair per test instance signs both the certificate and the signed zip.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * The certificate is self-signed, with the same name as issuer and subject and serial number
     * 1. It is valid from now for 86,400,000 ms (24 hours) and signed with SHA256withRSA using the
     * pair's private key.
     */
    private val certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(
            X500Name("CN=test signer"), BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000),
            X500Name("CN=test signer"), keys.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
    )

    /**
     * Property initialisers and init run in textual order. So fs, dir, port, keys and certificate
     * are set before this block, and app and fetcher are created only after the server has
     * started.
     */
    init {
        val served = (dir / "served").also { fs.createDirectories(it) }
        archive(served / "unsigned-remote-1.0.0.zip", "unsigned-remote")
        // The unsigned source of the signed plugin is written outside served, so the server offers
        // only its signed copy, with the id-1.0.0.zip name used for both plugins.
        val unsigned = archive(dir / "signed-remote.zip", "signed-remote")
        // The signature carries a one-certificate chain and uses RSA PKCS#1 v1.5 with SHA-256.
        ZipSigner.sign(unsigned.toFile(), (served / "signed-remote-1.0.0.zip").toFile(), listOf(certificate),
            DefaultSignatureProvider(SignatureAlgorithm.RSA_PKCS1_V1_5_WITH_SHA256, keys.private))
        stubs.marketplace.main(arrayOf(served.toString(), port.toString()))
    }

    /**
     * Writes a zip with one entry, id/extension.json, that declares version 1.0.0 and apiVersion
     * 1.3.0. It returns the same path so calls can be chained.
     */
    private fun archive(file: okio.Path, id: String) = file.also {
        ZipOutputStream(file.toFile().outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$id/extension.json"))
            zip.write("""{"id":"$id","version":"1.0.0","apiVersion":"1.3.0","meta":{"readableName":"$id","description":"","vendor":"","url":""}}""".toByteArray())
        }
    }

    private val app = koinApplication {
        modules(networkModule, testMachineModule(dir, scope, fs), testSettingsModule(dir, scope, fs))
    }

    private val fetcher = MarketplacePluginFetcher(
        app.koin.get<BasicDownloadManager>(), app.koin.get(), absent(), fs, app.koin.get<CertificateManager>(),
    )

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
    }

    /**
     * single() throws unless exactly one update comes back for the id. runBlocking lets
     * assertFailsWith catch the exception.
     */
    private fun download(id: String): File = runBlocking {
        val update = fetcher.fetchUpdates(marketplace, listOf(PluginId(id))).updates.single()
        fetcher.downloadPlugin(marketplace, MarketplacePluginUpdate(update.id, update.xmlId, update.pluginId, update.cdate, update.version),
            ActionProgress(progressStatus = notr(""))).toFile()
    }

    @Test
    fun `the marketplace lists its plugins, an unsigned one is refused and a signed one only once its certificate is trusted`() {
        // Ids are compared as a set, so the listing order does not matter.
        val listed = runBlocking { fetcher.fetchPlugins(marketplace, scope) }.plugins.map { it.xmlId.id }.toSet()
        assertEquals(setOf("signed-remote", "unsigned-remote"), listed)

        // An unsigned plugin is refused before any certificate is involved.
        assertFailsWith<PluginSignatureVerificationException> { download("unsigned-remote") }
        // A signature alone is not enough: while cacerts does not exist, the signer's certificate
        // is not trusted.
        assertFailsWith<PluginSignatureVerificationException> { download("signed-remote") }

        // The user's accepted certificates, where the app keeps those it was told to trust.
        fs.write(dir / "cacerts") {
            // The MIME encoder breaks the Base64 body into 76-character lines between the BEGIN
            // and END markers, which is the PEM layout.
            writeUtf8("-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder().encodeToString(certificate.encoded)}\n-----END CERTIFICATE-----\n")
        }
        val zip = download("signed-remote")
        // The downloaded file is opened as a zip to show the signed copy still holds the plugin's
        // entry.
        assertTrue(java.util.zip.ZipFile(zip).use { it.getEntry("signed-remote/extension.json") != null })
    }
}
