/*
 * Iap2SenderSession against a head unit's side scripted in ScriptedHeadUnit (over an
 * InMemoryStreamPair, answering the control messages as a car does): the session reaches the Wi-Fi
 * credentials and the CarPlay endpoint with the link generation read from the car's 0x1D01, and is
 * refused at the MFi step against the app's empty issuer resource, taking in none of the hotspot
 * details a car sends before its proof. The MFi proof itself passes against an issuer the test
 * makes and fails for another issuer or another challenge.
 */
package io.github.lantevik.cardeck.iap2

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import io.github.lantevik.cardeck.HeadUnitProfile
import io.github.lantevik.cardeck.transport.InMemoryStreamPair
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Iap2SenderSessionTest {
    private val car = ScriptedHeadUnit()
    private val issuerPem = car.issuerPem
    private val carReceived = car.received

    @Test
    fun sessionReachesCredentialsAndEndpoint() {
        val lines = Collections.synchronizedList(mutableListOf<String>())
        val credentials = mutableListOf<Iap2SenderSession.WifiConfiguration>()
        val session = session(withIssuers(issuerPem), lines::add) { wifi, _ -> credentials += wifi }
        val endpoint = session.run(20_000, null)
        assertEquals(listOf(Iap2SenderSession.WifiConfiguration("CarNet", "secret12", 2)), credentials)
        assertEquals("CarNet", endpoint.ssid)
        assertEquals(7000, endpoint.airPlayPort)
        assertEquals(listOf("192.168.1.1"), endpoint.ipAddresses)
        assertTrue(endpoint.fromStartSession)
        assertEquals(ReceiverProfile.LinkGeneration.CLASSIC_MIB3, session.linkGeneration)
        assertTrue(0xAA05 in carReceived)
        assertTrue(lines.any { it.startsWith("iap2 tx=0x5702") })
        assertTrue(lines.any { it.startsWith("iap2 negotiation=start_session") })
    }

    @Test
    fun greetingThatBlockedLastTimeIsLeftOut() {
        val session = session(withIssuers(issuerPem), {}) { _, _ -> }
        assertTrue(session.run(20_000, 0x4E09).fromStartSession)
        assertFalse(0x4E09 in carReceived)
    }

    @Test
    fun carRefusedWithoutShippedIssuers() {
        val session = session(RuntimeEnvironment.getApplication(), {}) { _, _ -> }
        assertThrows(IOException::class.java) { session.run(20_000, null) }
        // run ends once 0xAA04 is queued; the car gets it a moment later.
        repeat(500) { if (0xAA04 !in carReceived) Thread.sleep(10) }
        assertTrue(0xAA04 in carReceived)
        assertFalse(0xAA05 in carReceived || 0x5702 in carReceived)
    }

    @Test
    fun refusedCarsEarlyHotspotIsNotTakenIn() {
        car.earlyHotspot = true
        val credentials = mutableListOf<Iap2SenderSession.WifiConfiguration>()
        val session = session(RuntimeEnvironment.getApplication(), {}) { wifi, _ -> credentials += wifi }
        assertThrows(IOException::class.java) { session.run(20_000, null) }
        assertEquals(emptyList<Iap2SenderSession.WifiConfiguration>(), credentials)
    }

    @Test
    fun proofAcceptedOnlyAgainstItsIssuerAndChallenge() {
        val session = session(RuntimeEnvironment.getApplication(), {}) { _, _ -> }
        val certificate = Iap2Csm.Frame(0xAA01, Iap2Csm.param(0, car.leafDer))
        val proof = StartMguProof(certificate, issuerPem.inputStream(), session)()
        VerifyMguResponse(proof, Iap2Csm.Frame(0xAA03, Iap2Csm.param(0, car.sign(proof.challenge))))()
        val other = StartMguProof(certificate, issuerPem.inputStream(), session)()
        assertThrows(IOException::class.java) { VerifyMguResponse(other, Iap2Csm.Frame(0xAA03, Iap2Csm.param(0, car.sign(proof.challenge))))() }
        // Same issuer name, another key.
        val stranger = ScriptedHeadUnit.rsa().let { ScriptedHeadUnit.pem(ScriptedHeadUnit.certificate("CN=Test Issuer", it.public, it.private)) }
        assertThrows(IOException::class.java) { StartMguProof(certificate, stranger.inputStream(), session)() }
    }

    private fun session(
        context: Context,
        log: (String) -> Unit,
        onWifi: (Iap2SenderSession.WifiConfiguration, Boolean) -> Unit,
    ): Iap2SenderSession {
        val pair = InMemoryStreamPair()
        car.attach(pair.sideB)
        return Iap2SenderSession(
            channel = Iap2LinkChannel(pair.sideA, "test") {},
            log = log,
            bluetoothAddress = "11:22:33:44:55:66",
            bluetoothName = "Phone",
            onWifiCredentials = onWifi,
            onCarPlayEndpoint = {},
            knownCarSsid = { null },
            context = context,
            profile = HeadUnitProfile.AUTO,
        )
    }

    /** The app's context with its issuer resource holding pem. */
    private fun withIssuers(pem: ByteArray): Context {
        val app = RuntimeEnvironment.getApplication()
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int) = pem.inputStream()
        }
        return object : ContextWrapper(app) {
            override fun getResources() = resources
        }
    }
}
