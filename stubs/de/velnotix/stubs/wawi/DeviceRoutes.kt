/* WaWi stand-in: device pairing, FCM token, transit location, tenant settings, print jobs (BISPrint relay). */
package de.velnotix.stubs.wawi

object DeviceRoutes : Routes {
    override fun register(server: WaWiStubServer) {
        server.route("POST", "pos/devices/register") { c ->
            val androidId = c.str("androidId")
            if (androidId.isNullOrBlank()) return@route reply(400, "success" to false, "error" to "androidId fehlt")
            // One device per (tenant, androidId): a repeat keeps id, token and short code.
            val existing = c.state.devices.firstOrNull { it.tenantId == c.tenantId && it.androidId == androidId }
            val d = existing ?: Device(
                id = c.state.newId("dev"), tenantId = c.tenantId, androidId = androidId, deviceToken = c.state.token(),
                shortCode = "MDE-" + (c.state.devices.count { it.tenantId == c.tenantId } + 1).toString().padStart(2, '0'),
            ).also { c.state.devices += it }
            d.deviceName = c.str("deviceName")?.takeIf { it.isNotBlank() } ?: d.deviceName.ifBlank { d.shortCode }
            d.deviceModel = c.str("deviceModel") ?: d.deviceModel
            d.osVersion = c.str("osVersion", "androidVersion") ?: d.osVersion
            d.appVersion = c.str("appVersion") ?: d.appVersion
            d.deviceType = c.str("deviceRole", "deviceType") ?: d.deviceType
            d.status = "active"
            ok("isNewDevice" to (existing == null), "deviceToken" to d.deviceToken, "posDeviceId" to d.id,
                "deviceName" to d.deviceName, "deviceModel" to d.deviceModel)
        }
        server.route("POST", "pos/devices/fcm-token") { c ->
            val token = c.str("fcmToken")
            if (token.isNullOrBlank()) return@route reply(400, "success" to false, "error" to "fcmToken fehlt")
            c.user?.fcmToken = token
            c.device?.fcmToken = token
            ok()
        }
        server.route("GET", "pos/devices/me/transit-location") { c ->
            c.withDevice { d -> ok("transitLocationName" to d.transitLocationName, "fallbackName" to d.shortCode, "error" to null) }
        }
        server.route("PUT", "pos/devices/me/transit-location") { c ->
            c.withDevice { d ->
                val name = c.str("transitLocationName")?.trim().orEmpty()
                if (name.length > 40) reply(400, "success" to false, "error" to "Der Transportort darf höchstens 40 Zeichen lang sein")
                else {
                    d.transitLocationName = name.ifEmpty { null }
                    ok("transitLocationName" to d.transitLocationName, "fallbackName" to d.shortCode, "error" to null)
                }
            }
        }
        server.route("GET", "settings/{category}") { c ->
            ok("settings" to c.state.tenant(c.tenantId)?.settings?.get(c.path("category")))
        }
        server.route("GET", "pos/print-jobs/pending") { c ->
            c.withDevice { d ->
                val jobs = c.state.printJobs.filter { it.tenantId == c.tenantId && it.status == "pending" && (it.deviceId == null || it.deviceId == d.id) }
                    .take(c.query("limit")?.toIntOrNull() ?: 50)
                    .map { linkedMapOf("id" to it.id, "documentType" to it.documentType, "copyNumber" to it.copyNumber, "widthPx" to it.widthPx,
                        "heightPx" to it.heightPx, "paperWidthMm" to it.paperWidthMm, "payloadPngBase64" to it.payloadPngBase64) }
                ok("jobs" to jobs, "count" to jobs.size)
            }
        }
        server.route("POST", "pos/print-jobs/{id}/ack") { c ->
            c.withDevice { d ->
                val job = c.state.printJobs.firstOrNull { it.tenantId == c.tenantId && it.id == c.path("id") && (it.deviceId == null || it.deviceId == d.id) }
                val status = c.str("status")
                when {
                    job == null -> reply(404, "success" to false, "message" to "Druckauftrag nicht gefunden")
                    status != "completed" && status != "failed" -> reply(400, "success" to false, "message" to "status muss completed oder failed sein")
                    else -> {
                        job.status = status
                        job.errorMessage = c.str("errorMessage")
                        job.deviceId = d.id
                        ok("message" to null)
                    }
                }
            }
        }
    }
}
