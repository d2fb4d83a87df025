/*
 * Keeps the list of MDE warehouses fetched from the server and the active warehouse selection in
 * two state flows. The selection's id and name are stored in private shared preferences so they
 * survive a restart. At construction the active warehouse is rebuilt from those preferences with
 * only id and name. refresh() then replaces the list and re-resolves the selection against it.
 * setActive is the only writer of both the active flow and the preferences, and setActiveById only
 * accepts ids from the last fetched list.
 */
package com.velnotix.wms.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import de.velnotix.shared.wawi.MdeWarehouse
import de.velnotix.shared.wawi.WaWiApiService

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class WarehouseRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val api: WaWiApiService,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _warehouses = MutableStateFlow<List<MdeWarehouse>>(emptyList())
    val warehouses: StateFlow<List<MdeWarehouse>> = _warehouses.asStateFlow()

    /**
     * Relies on prefs being declared above, because property initializers run in order and
     * loadActiveFromPrefs reads prefs.
     */
    private val _activeWarehouse = MutableStateFlow<MdeWarehouse?>(loadActiveFromPrefs())
    val activeWarehouse: StateFlow<MdeWarehouse?> = _activeWarehouse.asStateFlow()

    fun getActiveWarehouseId(): String? = _activeWarehouse.value?.id

    /** Frische Liste vom Server; Auswahl per Id persistieren oder erste Default nehmen. */
    suspend fun refresh(): Boolean {
        return try {
            val response = api.listMdeWarehouses()
            if (!response.isSuccessful) {
                Log.w(TAG, "refresh: HTTP ${response.code()}")
                // Returns from refresh with false and leaves both the list and the selection
                // unchanged.
                return false
            }
            // A null body counts as an empty list, which makes newActive null, so a previous
            // selection is cleared from the flow and the preferences.
            val warehouses = response.body()?.warehouses ?: emptyList()
            _warehouses.value = warehouses

            // Active Warehouse neu auflösen:
            // 1) Falls aktuelle Auswahl noch in der Liste ist → behalten (auch isDefault aktualisieren)
            // 2) Sonst: erste als Default markierte
            // 3) Fallback: erste in der Liste
            val current = _activeWarehouse.value
            // Takes the server's object with the same id rather than the stored one, so fresher
            // fields replace the prefs-restored copy.
            val stillExisting = current?.let { c -> warehouses.firstOrNull { it.id == c.id } }
            val newActive = stillExisting
                ?: warehouses.firstOrNull { it.isDefault }
                ?: warehouses.firstOrNull()
            // The second check uses equals. With the same id "A", a prefs-restored {id "A", name
            // "Old"} still differs from the server's {id "A", name "New"} and is replaced.
            if (newActive?.id != current?.id || stillExisting != current) {
                setActive(newActive)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed: ${e.message}")
            false
        }
    }

    fun setActive(warehouse: MdeWarehouse?) {
        _activeWarehouse.value = warehouse
        if (warehouse == null) {
            // Removing both keys makes loadActiveFromPrefs return null on the next start.
            prefs.edit().remove(KEY_ID).remove(KEY_NAME).apply()
        } else {
            prefs.edit()
                .putString(KEY_ID, warehouse.id)
                .putString(KEY_NAME, warehouse.name)
                .apply()
        }
    }

    fun setActiveById(id: String) {
        // Unknown ids are ignored, and before the first successful refresh the list is empty, so
        // every call does nothing.
        val wh = _warehouses.value.firstOrNull { it.id == id } ?: return
        setActive(wh)
    }

    private fun loadActiveFromPrefs(): MdeWarehouse? {
        val id = prefs.getString(KEY_ID, null) ?: return null
        // Both keys are needed, and a missing name yields no restored selection.
        val name = prefs.getString(KEY_NAME, null) ?: return null
        // All other properties take MdeWarehouse's constructor defaults until refresh supplies the
        // server's object.
        return MdeWarehouse(id = id, name = name)
    }

    companion object {
        private const val PREFS = "mde_warehouse"
        private const val KEY_ID = "activeWarehouseId"
        private const val KEY_NAME = "activeWarehouseName"
        private const val TAG = "WarehouseRepo"
    }
}
