/*
 * Keeps one read-only SQLite database of cities in a shared object-level handle and searches it by
 * city name or country. init opens the database file if it already exists. Otherwise, when the
 * network is up, it launches a coroutine that downloads a zip, extracts the matching entry into
 * place and then opens it. searchCity returns an empty list until database is set, so results
 * depend on init having finished, possibly some time after init returns. close releases the shared
 * handle.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.weather.util.DatabaseUtils.City
import com.welrovan.smart.android.weather.util.DatabaseUtils.Coord

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CloudDatabaseHelper {

    /**
     * Null until a file is opened, either directly in init or later by the download coroutine;
     * searchCity reads it.
     */
    internal var database: SQLiteDatabase? = null
    private const val DB_NAME = "locations_cloud.db"
    /** The setting (preferences PREFS) that points the download at another address. */
    const val PREFS = "weather"
    const val KEY_DB_URL = "city_db_url"

    /**
     * Returns before any download finishes, and the download runs in lifecycleScope, so destroying
     * the activity cancels it.
     */
    fun init(activity: FragmentActivity) {
        try {
            val dbFile = activity.applicationContext.getDatabasePath(DB_NAME)
            if (dbFile.exists()){
                database = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
            }
            else if (isNetworkAvailable(activity) && !activity.isFinishing) {
                activity.lifecycleScope.launch {
                    try {
                        // Older devices fall back to plain HTTP
                        val downloadUrl = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DB_URL, null)
                            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                            "https://downloads.example:8443/uploads/locations_cloud.zip"
                        else
                            "http://downloads.example/uploads/locations_cloud.zip"
                        // copyDatabaseFromUrl moves itself to the IO dispatcher, so this call does
                        // not block the main thread.
                        val success = copyDatabaseFromUrl(dbFile, downloadUrl)
                        if (success) {
                            database = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
                        }
                    }
                    catch (_:Exception){}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun close() {
        database?.close()
    }

    /**
     * Returns true only when a zip entry named DB_NAME, ignoring case, was fully copied and
     * renamed onto dbFile. A non-200 response, a zip with no such entry, or any exception gives
     * false.
     */
    suspend fun copyDatabaseFromUrl(dbFile: File, dbZipUrl: String): Boolean = withContext(Dispatchers.IO) {
        var success = false
        var conn: HttpURLConnection? = null
        var zipInput: ZipInputStream? = null
        // Written beside the database and moved into place once whole, so no init opens a part of it.
        var part: File? = null

        try {
            val url = URL(dbZipUrl)
            conn = if (url.protocol == "https")
                url.openConnection() as HttpsURLConnection
            else
                url.openConnection() as HttpURLConnection

            conn.requestMethod = "GET"
            // Both limits are 30000 ms, that is 30 seconds to connect and 30 seconds for each
            // read.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The finally block still runs on this return and disconnects.
                return@withContext false
            }

            zipInput = ZipInputStream(conn.inputStream)

            var entry: ZipEntry? = zipInput.nextEntry
            while (entry != null) {
                // Only the first matching entry is copied, because the loop breaks after it;
                // earlier entries are skipped with closeEntry.
                if (entry.name.equals(DB_NAME, ignoreCase = true)) {
                    part = File.createTempFile(DB_NAME, null, dbFile.parentFile)
                    FileOutputStream(part).use { output ->
                        val buffer = ByteArray(8192)
                        var count: Int
                        // read returns only the bytes of the current entry and gives -1 at that
                        // entry's end.
                        while (zipInput.read(buffer).also { count = it } != -1) {
                            output.write(buffer, 0, count)
                        }
                        output.flush()
                    }
                    // renameTo reports failure by returning false rather than throwing, which
                    // leaves success false so the part is deleted below.
                    success = part.renameTo(dbFile)
                    break
                }
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }

        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
            zipInput?.closeEntry()
            zipInput?.close()
        }
        // A broken download leaves no file behind, so the next start downloads again.
        if (!success) part?.delete()

        success
    }

    fun searchCity(c: Context, query: String): List<City> {
        if (database == null) {
            return emptyList()
        }
        val searchResults = ArrayList<City>()
        var cursor: Cursor? = null
        try {
            // The query is wrapped as a substring pattern, so "par" becomes "%par%"; any % or _
            // typed by the user also act as LIKE wildcards.
            val searchPattern = "%$query%"
            cursor = database!!.rawQuery(
                "SELECT * FROM cities WHERE name LIKE ? OR cnt LIKE ? " +
                        "ORDER BY CASE WHEN name LIKE ? THEN 1 WHEN cnt LIKE ? THEN 2 ELSE 3 END",
                arrayOf(searchPattern, searchPattern, searchPattern, searchPattern)
            )
            if (cursor.count > 0 && cursor.moveToFirst()) {
                do {
                    try {
                        // Columns are read by position: 0 id, 1 country code, 2 name, 3 latitude,
                        // 4 longitude, following the table's column order under SELECT *.
                        val cityId = cursor.getInt(0)
                        val countryCode = cursor.getString(1)
                        val cityName = cursor.getString(2)
                        val latitude = cursor.getDouble(3)
                        val longitude = cursor.getDouble(4)
                        val city = City()
                        city.name = cityName
                        city.id = cityId
                        val coord = Coord()
                        coord.lat = latitude
                        coord.lon = longitude
                        city.coord = coord
                        city.country = countryCode
                        searchResults.add(city)
                    } catch (_: java.lang.Exception) {}
                } while (cursor.moveToNext())
            }
            if (searchResults.size > 1) {
                // The comparator built from the query then sets the final order of the list.
                Collections.sort(searchResults, LocationDbHelper.CityComparator(query))
            }
        } catch (_: java.lang.Exception) {
        } finally {
            // On any failure the rows collected so far are returned, which may be an empty list.
            cursor?.close()
        }
        return searchResults
    }
}
