package dev.brivavan.tsundoku.tv

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command: starts the app from the launcher intent under Robolectric, with the `url`
 * extra when `-Durl=` is given, and prints the URL the WebView loaded.
 * `mvn -q test -Dtest=Launch [-Durl=http://127.0.0.1:42143]`
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        System.getProperty("url")?.let { intent.putExtra(MainActivity.EXTRA_URL, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        println("loaded: " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
