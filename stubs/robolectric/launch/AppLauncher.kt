// Host for running the app: Robolectric starts the manifest's launcher activity with the simulated ESC in range
// and prints what each screen shows. Started by the README's start command (it is not part of the test run).
package launch

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.torveren.core.MyService
import com.torveren.core.help.DBUtils
import com.torveren.epowerfun.MainActivity
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.widget.DoubleMeter
import me.itangqi.waveloadingview.WaveLoadingView
import com.torveren.library.Core
import com.torveren.library.bean.ConnectInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import sim.EscSimulator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * -Dapp.seconds=5: how long the app runs before each print; -Dapp.taps="Accept;Disconnected;hw_zyd01":
     * texts tapped one after the other, the screen printed after each ("<back>" presses back, "<link>Text" taps a link
     * in a text, "<type>text" types into the edit text, "<type>Hint=text" into the one whose hint is Hint);
     * -Dsim.name, -Dsim.password, -Dsim.type, -Dsim.firmware: the simulated ESC's settings; -Dsim.speed,
     * -Dsim.battery: its live state.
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
            when {
                tap == "<back>" -> Screen.back(activity)
                tap.startsWith("<link>") -> Screen.clickLink(activity, tap.removePrefix("<link>"))
                tap.startsWith("<type>") -> tap.removePrefix("<type>").let {
                    if ('=' in it) Screen.type(activity, it.substringAfter('='), it.substringBefore('=')) else Screen.type(activity, it)
                }
                else -> if (!Screen.click(activity, tap)) println("-- \"$tap\" is disabled: the tap does nothing")
            }
            run(seconds)
            println(Screen.describe(activity))
        }
    }

    companion object {
        private var service: ServiceController<MyService>? = null
        private var screen: ActivityController<MainActivity>? = null

        /**
         * Puts the simulated ESC in range and starts the launcher activity, as a tap on the app's icon does, or
         * with [intent], as another app opening a file with it does.
         */
        fun start(settings: EscSimulator.Settings, intent: Intent? = null): MainActivity {
            // Each start is a new process: the earlier start's link drops and its service goes (it stays on the bus
            // otherwise), its screens go with their collectors (once the new one shows, as on a restart), and the
            // app's process-wide model starts empty.
            val earlier = screen
            service?.let {
                Core.getInstance().disconnect()
                shadowOf(Looper.getMainLooper()).idle()
                it.destroy()
            }
            MyViewModel.instance.apply { lastConnect = ConnectInfo(); init() }
            EscSimulator.install(settings)
            // The person allows the permissions at the system's prompt, and location is on.
            val app = RuntimeEnvironment.getApplication()
            // The engine's database helper keeps the context it was first made with: it becomes this process's.
            ReflectionHelpers.setField(DBUtils.instance(app), "context", app)
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
            // What Android does for the application's bindService(BIND_AUTO_CREATE): Robolectric only reports it bound.
            service = Robolectric.buildService(MyService::class.java).create()
            // Frames come as the clock moves on. Robolectric's default pushes the clock on at each frame, so an endless
            // animation (the device list's refresh spinner) would run it on by itself.
            ShadowChoreographer.setPaused(true)
            screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            earlier?.let { runCatching { it.pause().stop().destroy() } }  // it may have finished (two back presses)
            run(20)  // its first frame
            return screen!!.get()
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
        for (dialog in ShadowDialog.getShownDialogs().distinct()) {
            if (!(dialog as Dialog).isShowing) continue
            out.append("== Dialog\n")
            dialog.window?.decorView?.let { walk(it, out, "  ") }
        }
        return out.toString()
    }

    /**
     * Clicks the visible view whose text is [text], on the top dialog if one shows, else on the screen. A disabled
     * control ignores the tap, as on a phone: then nothing is clicked and it answers false.
     */
    fun click(activity: Activity, text: String): Boolean {
        val roots = roots(activity)
        // A text that nothing clickable holds (a title) is passed over for one that reacts to a tap.
        val match = { v: View -> v is TextView && v.text.toString() == text && generateSequence<View>(v) { it.parent as? View }.any { it.isClickable } }
        val view = roots.firstNotNullOfOrNull { find(it, match) } ?: scrollTo(roots, match)
            ?: throw AssertionError("no \"$text\" on:\n" + describe(activity))
        val target = generateSequence(view) { it.parent as? View }.first { it.isClickable }
        if (!view.isEnabled || !target.isEnabled) return false
        target.performClick()
        return true
    }

    /** Taps the link [text] inside a visible text (a clickable span), on the top dialog first. */
    fun clickLink(activity: Activity, text: String) {
        for (root in roots(activity)) {
            var link: ClickableSpan? = null
            val view = find(root) { v ->
                val t = (v as? TextView)?.text as? Spanned
                link = t?.getSpans(0, t.length, ClickableSpan::class.java)?.firstOrNull { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) == text }
                link != null
            } ?: continue
            link!!.onClick(view)
            return
        }
        throw AssertionError("no link \"$text\" on:\n" + describe(activity))
    }

    /** Presses the device's back key (down, then up), which goes to the top dialog if one shows, else to the activity. */
    fun back(activity: Activity) {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, KeyEvent.KEYCODE_BACK)
            if (dialog != null) dialog.dispatchKeyEvent(event) else activity.dispatchKeyEvent(event)
        }
    }

    /**
     * Types [text] into the visible edit text of the top dialog (or the screen), or into the one whose hint is [hint],
     * replacing what it held.
     */
    fun type(activity: Activity, text: String, hint: String? = null) {
        val field = roots(activity).firstNotNullOfOrNull { find(it) { v -> v is EditText && (hint == null || v.hint?.toString() == hint) } } as EditText?
            ?: throw AssertionError("no edit text${hint?.let { " \"$it\"" } ?: ""} on:\n" + describe(activity))
        field.setText(text)
    }

    /** The views a tap may reach, the top dialog's first and the screen's last. */
    private fun roots(activity: Activity): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }.reversed() + activity.window.decorView

    /** A row below the fold: the lists on the top root are scrolled row by row, as a person scrolls, until it shows. */
    private fun scrollTo(roots: List<View>, match: (View) -> Boolean): View? {
        val lists = ArrayList<RecyclerView>()
        find(roots.first()) { if (it is RecyclerView) lists += it; false }
        for (list in lists) for (row in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(row)
            AppLauncher.run(20)
            find(roots.first(), match)?.let { return it }
        }
        return null
    }

    /** The text of the latest toast ("" if none): the app's toasts carry it in their own view. */
    fun toast(): String {
        fun text(v: View?): String? = (v as? TextView)?.text?.toString()
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }
        return ShadowToast.getTextOfLatestToast()?.toString() ?: text(ShadowToast.getLatestToast()?.view).orEmpty()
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
            is WebView -> out.append(indent).append("web page: ").append(shadowOf(view).lastLoadedUrl).append('\n')
            is WaveLoadingView -> out.append(indent).append("progress: ").append(view.getProgressValue()).append("%\n")
            is Toolbar -> view.title?.let { out.append(indent).append("title: ").append(it).append('\n') }
            is Button -> if (view.text.isNotBlank()) out.append(indent).append("[").append(view.text).append("]").append(if (view.isEnabled) "" else " (disabled)").append('\n')
            is TextView -> if (view.text.isNotBlank()) out.append(indent).append(view.text.toString().replace('\n', ' '))
                .append(if (view.isClickable && view.isEnabled) " (button)" else "").append('\n')
        }
        if (view is RecyclerView) out.append(indent).append("list of ").append(view.adapter?.itemCount ?: 0).append(" rows:\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), out, if (view is RecyclerView) "$indent  - " else indent)
    }
}
