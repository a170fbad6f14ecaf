/*
 * TargetDevicePrefs keeping one profile per car (HeadUnitProfile stored by id), and the BMW MGU
 * rule that an iAP2 endpoint counts only when the car sent it in its session start.
 */
package io.github.lantevik.cardeck

import android.app.Application
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Robolectric supplies the Application context that TargetDevicePrefs reads and writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeadUnitProfileTest {
    @Test
    fun eachCarKeepsItsOwnProfile() {
        val context = RuntimeEnvironment.getApplication()
        // The Golf is stored under a lower-case address and read back below with the same address
        // in upper case, and it still finds VW.
        val golf = TargetDevicePrefs.Target("aa:bb:cc:dd:ee:01", "Golf")
        val bmw = TargetDevicePrefs.Target("AA:BB:CC:DD:EE:02", "BMW")
        // A car with nothing stored reads as AUTO.
        assertEquals(HeadUnitProfile.AUTO, TargetDevicePrefs.profile(context, golf))
        TargetDevicePrefs.setProfile(context, golf, HeadUnitProfile.VW)
        TargetDevicePrefs.setProfile(context, bmw, HeadUnitProfile.BMW_MGU)
        assertEquals(HeadUnitProfile.VW, TargetDevicePrefs.profile(context, golf.copy(address = "AA:BB:CC:DD:EE:01")))
        assertEquals(HeadUnitProfile.BMW_MGU, TargetDevicePrefs.profile(context, bmw))
        // Setting AUTO on one car leaves the other car's BMW_MGU in place.
        TargetDevicePrefs.setProfile(context, golf, HeadUnitProfile.AUTO)
        assertEquals(HeadUnitProfile.AUTO, TargetDevicePrefs.profile(context, golf))
        assertEquals(HeadUnitProfile.BMW_MGU, TargetDevicePrefs.profile(context, bmw))
        // A null target also reads as AUTO.
        assertEquals(HeadUnitProfile.AUTO, TargetDevicePrefs.profile(context, null))
    }

    @Test
    fun mguTakesOnlyASessionStartEndpoint() {
        val base = Iap2SenderSession.CarPlayEndpoint("car", "secret", 7000, null, 2, null, null, null, emptyList())
        fun hosts(endpoint: Iap2SenderSession.CarPlayEndpoint) = profileEndpoint(
            HeadUnitProfile.BMW_MGU, endpoint, emptyList(), null, null, null, "192.168.10.1", false, 0,
        ).ipAddresses
        // base does not set fromStartSession, and the MGU profile returns no host for it; the copy
        // that sets the flag gets the single address.
        assertEquals(emptyList<String>(), hosts(base))
        assertEquals(listOf("192.168.10.1"), hosts(base.copy(fromStartSession = true)))
    }
}
