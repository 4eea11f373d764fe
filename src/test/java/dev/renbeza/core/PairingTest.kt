/*
 * Checks Pairing.claim against a live StandInHost, once from a parsed pairing link and once from a
 * bare address plus code. The returned token must open the API, and the host must refuse a wrong
 * code with HTTP 400.
 */
package dev.renbeza.core

import dev.renbeza.stub.StandInHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest {
    private val host = StandInHost().start()

    @After fun stop() = host.close()

    @Test fun claimsALinkAndTheTokenOpensTheApi() = runBlocking {
        val paired = Pairing.claim(PairingLink.parse(host.pairingLink())!!, "phone")
        assertEquals("standin-1", paired.id)
        assertEquals(host.baseUrl, paired.lastUrl)
        assertEquals(host.relayKeys.publicKeyBase64Url, paired.publicKey)
        assertEquals(2, ApiClient(HostConnection(paired)).workspaces().size)
    }

    @Test fun claimsAnAddressAndCodeAndLearnsTheHost() = runBlocking {
        // The address has no scheme and the code is lowercase, so claim must supply http and
        // normalize the code.
        val paired = Pairing.claim(host.baseUrl.removePrefix("http://"), host.code.lowercase(), "phone")
        assertEquals("standin-1", paired.id)
        assertEquals("Stand-in host", paired.name)
        // Without a link, the relay URL is taken from the address used to pair.
        assertEquals(host.baseUrl, paired.relayUrl)
        assertNotNull(paired.token)
    }

    @Test fun aWrongCodeIsRefusedByTheHost() = runBlocking {
        // Only the first character flips between "0" and "1", so the code stays well-formed and
        // only the host's own check can refuse it.
        val wrong = if (host.code.startsWith("0")) "1" + host.code.drop(1) else "0" + host.code.drop(1)
        val failure = runCatching { Pairing.claim(host.baseUrl, wrong, "phone") }.exceptionOrNull()
        assertTrue(failure is ApiException.Http && failure.status == 400)
    }
}
