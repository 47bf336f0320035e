/*
 * Checks how CloneStore reloads clones.json from the app's files folder. storeFrom writes the file
 * before building the store, so each test sees exactly the JSON it passes in.
 */
package com.evmevan.clone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloneStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rec = """{"id":"p#0","packageName":"p","label":"A","userId":0,"createdAt":1}"""

    private fun storeFrom(json: String): CloneStore {
        File(app.filesDir, "clones.json").writeText(json)
        return CloneStore(app)
    }

    @Test
    fun reloadKeepsUsedUserIdsOfRemovedClones() {
        // Only userId 0 has a record, but usedUserIds also holds 1 and 2 for p, so the next id is
        // 3, one past the largest used.
        assertEquals(3, storeFrom("""{"clones":[$rec],"usedUserIds":{"p":[1,2]}}""").nextUserId("p"))
    }

    @Test
    fun reloadAcceptsABareArray() {
        assertEquals(listOf("p#0"), storeFrom("[$rec]").all().map { it.id })
    }

    /** The second record lacks label, so CloneRecord.fromJson throws on it. */
    @Test
    fun parseErrorKeepsTheRecordsReadBeforeIt() {
        assertEquals(listOf("p#0"), storeFrom("""[$rec,{"id":"p#1"}]""").all().map { it.id })
    }
}
