/*
 * Drives AccountProfileModel and AvatarPhotoModel, wired to each other, against the server that
 * AppHarness runs. The card loads, and a picked photo is previewed, confirmed, then removed.
 * Refused files change only the notice. The remaining tests check AvatarPhotoRules.check by
 * leading bytes and by size, and that readLimited stops one byte past MAX_BYTES.
 */
package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.AppHarness
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account card and its photo through the models as App.kt joins them, against the stand-in server;
 *  then AvatarPhotoRules' type and size checks. */
@RunWith(RobolectricTestRunner::class)
class AccountPhotoTest {
    /**
     * The harness is lazy and is closed in stop only if it was created, so the tests that check
     * only the rules never start it.
     */
    private val harness = lazy { AppHarness() }
    private val h by harness
    /**
     * Both files are read from paths relative to the working directory when the test object is
     * constructed.
     */
    private val photo = File("stubs/launcher/steps/photo-new.png").readBytes()
    private val gif = File("stubs/launcher/steps/photo.gif").readBytes()

    @After fun stop() { if (harness.isInitialized()) h.close() }

    @Test fun theCardLoadsThenANewPhotoIsUploadedAndRemovedAndRefusedFilesNeverLeave() {
        h.signIn()
        val profile = AccountProfileModel(h.graph.profileApi, { h.graph.session.realm.value }, { h.graph.login.sessionEnded() })
        // The avatar model reports results through profile::adopt and profile::photoRemoved. That
        // is how the card's photo changes after confirm and remove without another load.
        val avatar = AvatarPhotoModel(h.graph.profileApi, profile::adopt, profile::photoRemoved, { h.graph.login.sessionEnded() })
        h.run { profile.load() }
        val card = profile.state.value.profile!!
        assertEquals(listOf("김민지", "personal", "오늘도 좋은 하루 🌱", "minji.kim", "minji.kim@example.com"),
            listOf(card.name, card.realm, card.statusMessage, card.loginId, card.email))
        assertArrayEquals(File("stubs/server/seed/avatar-minji.png").readBytes(), card.photo)
        avatar.pick(photo)
        assertTrue(avatar.state.value.phase is PhotoPhase.Preview)
        h.run { avatar.confirm() }
        assertEquals(PhotoNotice.UPLOADED, avatar.state.value.notice)
        assertArrayEquals(photo, profile.state.value.profile!!.photo)
        h.run { avatar.remove() }
        assertEquals(PhotoNotice.REMOVED, avatar.state.value.notice)
        assertNull(profile.state.value.profile!!.photo)
        avatar.pick(gif)
        // A refused pick leaves state holding only the notice, with no preview phase kept from
        // before.
        assertEquals(AvatarPhotoState(notice = PhotoNotice.BAD_TYPE), avatar.state.value)
        avatar.pick(photo.copyOf(AvatarPhotoRules.MAX_BYTES + 1))
        assertEquals(AvatarPhotoState(notice = PhotoNotice.TOO_LARGE), avatar.state.value)
        // A fresh server read shows no avatar, so neither refused file was uploaded and the
        // earlier removal held.
        assertFalse(h.run { h.graph.profileApi.me() }.hasAvatar)
    }

    @Test fun onlyPngJpegAndWebpPass() {
        val webp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray(Charsets.ISO_8859_1)
        // Three inputs pass: the PNG file, a three-byte header and a RIFF container tagged WEBP.
        for (ok in listOf(photo, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()), webp)) assertNull(AvatarPhotoRules.check(ok))
        val wave = "RIFF\u0000\u0000\u0000\u0000WAVEfmt ".toByteArray(Charsets.ISO_8859_1)
        // The WAVE case shares the RIFF prefix, so the check must look past those first bytes. A
        // 7-byte copy of the PNG is also refused.
        for (bad in listOf(gif, ByteArray(0), photo.copyOf(7), wave)) assertEquals(PhotoNotice.BAD_TYPE, AvatarPhotoRules.check(bad))
    }

    @Test fun twoMiBPassesAndAByteMoreIsTooLargeWhateverTheType() {
        assertNull(AvatarPhotoRules.check(photo.copyOf(AvatarPhotoRules.MAX_BYTES)))
        // Size is checked before type: a GIF one byte over the limit reports TOO_LARGE, not
        // BAD_TYPE.
        assertEquals(PhotoNotice.TOO_LARGE, AvatarPhotoRules.check(gif.copyOf(AvatarPhotoRules.MAX_BYTES + 1)))
        // The picker's read stops one byte past the limit, so a larger file is still refused as too large.
        val read = AvatarPhotoRules.readLimited(photo.copyOf(3 * 1024 * 1024).inputStream())
        assertEquals(AvatarPhotoRules.MAX_BYTES + 1, read.size)
        assertEquals(PhotoNotice.TOO_LARGE, AvatarPhotoRules.check(read))
    }
}
