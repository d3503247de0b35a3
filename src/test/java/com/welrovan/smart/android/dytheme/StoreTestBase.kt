/*
 * Base for the store tests. Before each test it points BuildConfig.DY_DOMAIN at the shared
 * ThemesServer and resets DyApiService's static client, init flag and database, so no client from
 * an earlier test is reused. await and idleUntil block the test thread on background work while
 * still running the Robolectric main looper that posted callbacks need. loadAll runs a
 * repository's first load, then loadItems page by page until canLoadMoreItem is false, sorting
 * each batch into remote or local by the flag its callback gets.
 */
package com.welrovan.smart.android.dytheme

import android.app.Application
import android.os.Looper.getMainLooper
import com.welrovan.smart.android.BuildConfig
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.repository.DyRepository
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ThemesServer

/** Points the store at the replacement server and starts each test from a fresh install. */
abstract class StoreTestBase {
    /**
     * One server serves every test, and its counts carry over between tests, so tests compare
     * against a count read first.
     */
    protected val server: ThemesServer = ThemesServer.get()
    protected lateinit var app: Application

    @Before
    fun freshInstall() {
        app = RuntimeEnvironment.getApplication()
        BuildConfig.DY_DOMAIN = server.base()
        DyApiService.apiService = null
        DyApiService.initializing = false
        DyApiService.database = DyThemesDatabase.getDatabase(app)
    }

    /** Runs the suspending call off the main thread while the main looper runs. */
    protected fun <T> await(block: suspend () -> T): T {
        // A Result holds either the value or the failure, so an exception in block is rethrown on
        // the test thread by getOrThrow; null means the block is still running.
        val result = AtomicReference<Result<T>>()
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO) { result.set(runCatching { block() }) }
        idleUntil { result.get() != null }
        return result.get().getOrThrow()
    }

    protected fun idleUntil(condition: () -> Boolean) {
        // Gives up after 30 seconds; each round runs 20 ms of main-looper time and sleeps 5 ms of
        // real time so the IO threads get on.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The store's first load, then every page: the items of the pages and the local items. */
    protected fun <T> loadAll(repo: DyRepository<T>, load: suspend (suspend (Boolean) -> Unit) -> Unit): Pair<List<T>, List<T>> {
        // The first load has to succeed, or paging from it would mean nothing.
        assertLoaded(await { var ok = false; load { ok = it }; ok })
        val remote = mutableListOf<T>()
        val local = mutableListOf<T>()
        // A do-while, so at least one page is asked for even if the first load left nothing more
        // to load.
        do {
            await { repo.loadItems(app) { list, isLocal -> if (isLocal) local += list else remote += list } }
        } while (repo.canLoadMoreItem())
        return remote to local
    }

    private fun assertLoaded(ok: Boolean) = check(ok) { "load failed" }
}
