/*
 * Loads user_data.json into userData on the IO dispatcher, first creating the folder and an empty
 * file when missing, then runs migrateAbTests. Any Throwable is logged rather than rethrown, and
 * an error before migration skips it.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.StorageJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromStream
import java.io.File

internal suspend fun PLYUserDataStorage.loadUserData() = withContext(Dispatchers.IO) {
    try {
        if (!folder.exists())
            folder.mkdirs()

        val file = File(folder, "user_data.json")
        // A freshly created file reads as empty, so first runs skip decoding instead of failing.
        if (!file.exists()) {
            file.createNewFile()
        }

        file.inputStream().use { inputStream ->
            // An empty file means nothing has been saved yet
            if (inputStream.available() > 0) {
                userData = StorageJson.json.decodeFromStream(PLYUserData.serializer(), inputStream)
                PortHolder.loggerPort.i("User data loaded successfully")
            }
        }

        // Runs whether or not anything was decoded.
        migrateAbTests()

    } catch (t: Throwable) {
        PortHolder.loggerPort.e("Failed to load user data from user_data.json", t)
    }
}
