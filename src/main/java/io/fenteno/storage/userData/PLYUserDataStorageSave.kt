package io.fenteno.storage.userData

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.StorageJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.encodeToStream
import java.io.File

internal fun PLYUserDataStorage.save(): Job =
    launch(Dispatchers.IO) {
        // An unconfigured storage skips the write silently.
        if (!ensureConfigured()) return@launch

        try {
            // One save writes the file at a time, even when userData is reassigned meanwhile, and
            // the instance encoded is the one locked; failures are only logged.
            synchronized(this@save) {
                val data = userData
                synchronized(data) {
                    File(folder, "user_data.json").outputStream().use { out ->
                        StorageJson.json.encodeToStream(PLYUserData.serializer(), data, out)
                    }
                }
            }
        } catch (t: Throwable) {
            PortHolder.loggerPort.internalLog("Saving user_data.json failed", t, LogLevel.ERROR)
        }
    }
