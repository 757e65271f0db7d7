// Host for running the app: Robolectric starts the manifest's launcher activity with the simulated ESC in range
// and prints what each screen shows. Started by the README's start command (it is not part of the test run).
package launch

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.torveren.core.MyService
import com.torveren.epowerfun.MainActivity
import com.torveren.epowerfun.widget.DoubleMeter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sim.EscSimulator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * -Dapp.seconds=5: how long the app runs before each print; -Dapp.taps="Accept;Disconnected;hw_zyd01":
     * texts tapped one after the other, the screen printed after each; -Dsim.name, -Dsim.password, -Dsim.type,
     * -Dsim.firmware: the simulated ESC's settings; -Dsim.speed, -Dsim.battery: its live state.
     */
    @Test
    fun start() {
        val settings = EscSimulator.Settings()
        System.getProperty("sim.name")?.let { settings.name = it }
        System.getProperty("sim.password")?.let { settings.password = it }
        System.getProperty("sim.type")?.let { settings.type = it }
        System.getProperty("sim.firmware")?.let { settings.firmware = it }
        val activity = start(settings)
        System.getProperty("sim.speed")?.let { EscSimulator.speed = it.toFloat() }
        System.getProperty("sim.battery")?.let { EscSimulator.battery = it.toInt() }
        val seconds = Integer.getInteger("app.seconds", 5) * 1000L
        run(seconds)
        println(Screen.describe(activity))
        for (tap in System.getProperty("app.taps", "").split(';').filter { it.isNotBlank() }) {
            println("-- tap \"$tap\"")
            Screen.click(activity, tap)
            run(seconds)
            println(Screen.describe(activity))
        }
    }

    companion object {
        /** Puts the simulated ESC in range and starts the launcher activity, as a tap on the app's icon does. */
        fun start(settings: EscSimulator.Settings): MainActivity {
            EscSimulator.install(settings)
            // The person allows the permissions at the system's prompt, and location is on.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
            // What Android does for the application's bindService(BIND_AUTO_CREATE): Robolectric only reports it bound.
            Robolectric.buildService(MyService::class.java).create()
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /**
         * Lets the app run for [millis]: the main looper's clock moves on in steps, and real time passes with it,
         * since the BLE library waits on its own timer thread.
         */
        fun run(millis: Long) {
            repeat((millis / 10).toInt()) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }
    }
}

/** What a person would see: the current screen's visible texts and buttons, then any dialog on top. */
object Screen {
    fun describe(activity: Activity): String {
        val out = StringBuilder()
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.primaryNavigationFragment
            ?.childFragmentManager?.primaryNavigationFragment
        out.append("== Screen: ").append(fragment?.javaClass?.simpleName ?: activity.javaClass.simpleName).append('\n')
        walk(activity.window.decorView, out, "  ")
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (!(dialog as Dialog).isShowing) continue
            out.append("== Dialog\n")
            dialog.window?.decorView?.let { walk(it, out, "  ") }
        }
        return out.toString()
    }

    /** Clicks the visible view whose text is [text], on the top dialog if one shows, else on the screen. */
    fun click(activity: Activity, text: String) {
        val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }.reversed() +
            activity.window.decorView
        val view = roots.firstNotNullOfOrNull { find(it) { v -> v is TextView && v.text.toString() == text } }
            ?: throw AssertionError("no \"$text\" on:\n" + describe(activity))
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
    }

    fun find(view: View, match: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun walk(view: View, out: StringBuilder, indent: String) {
        if (!view.isShown) return
        when (view) {
            is DoubleMeter -> out.append(indent).append("meter: ").append(view.value).append(' ').append(view.unit)
                .append(", battery ").append(view.secondValue).append("%\n")
            is Toolbar -> view.title?.let { out.append(indent).append("title: ").append(it).append('\n') }
            is Button -> if (view.text.isNotBlank()) out.append(indent).append("[").append(view.text).append("]").append(if (view.isEnabled) "" else " (disabled)").append('\n')
            is TextView -> if (view.text.isNotBlank()) out.append(indent).append(view.text.toString().replace('\n', ' '))
                .append(if (view.isClickable && view.isEnabled) " (button)" else "").append('\n')
        }
        if (view is RecyclerView) out.append(indent).append("list of ").append(view.adapter?.itemCount ?: 0).append(" rows:\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), out, if (view is RecyclerView) "$indent  - " else indent)
    }
}
