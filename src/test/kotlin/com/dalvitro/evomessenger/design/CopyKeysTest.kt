package com.dalvitro.evomessenger.design

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every copy key the sources name exists, so no screen throws for a missing one. */
@RunWith(RobolectricTestRunner::class)
class CopyKeysTest {
    @Test fun everyKeyUsedInTheSourcesExists() {
        val used = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""Copy\.t\(\s*"([^"]+)"""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        val missing = used.filter { runCatching { Copy.t(it) }.isFailure }
        assertEquals(emptyList<String>(), missing)
        assert(used.size > 100) { "the scan found the sources" }
    }
}
