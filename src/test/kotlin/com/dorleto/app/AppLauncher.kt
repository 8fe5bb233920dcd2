/*
 * The app's start for a person (not a test: its name doesn't end in Test, so the build's test run leaves it out).
 * It runs MainActivity under Robolectric against the stand-in back end and plays steps, one a line, from the
 * file -Dsteps=<path> or from standard input, printing each step and what came of it. It does the host's part
 * and no more: it taps and types, presses back, delivers intents, deep links and push messages, answers the
 * pickers and the browser the app opens, and lets time pass. Between lines read from a terminal the app keeps
 * running (its clocks follow real time).
 *
 *   -Dserver=http://127.0.0.1:8080/   the stand-in back end to use (README's server command); without it one is
 *                                     started in this process and its URL printed
 *   -Dsteps=<path>                    the steps (default: standard input)
 *   -Dout=<folder>                    where screenshots are saved (default: the current folder)
 *
 * The app's runtime permissions (microphone, camera, notifications) are granted, as by a person who allows them.
 * Steps (a line starting with # is a comment; a step that fails prints "error: ..." and the run goes on; after
 * each step 300 ms pass):
 *   tap <text> [#n]            click the n-th (default first) node whose text or description is <text> (else contains it);
 *                              a label beside a control that shows no text (radio button, checkbox) clicks that control
 *   hold <text> [#n]           long-press it
 *   type [<field label>] = <text>   replace the text of the field showing <field label> or hint (default: the first)
 *   back                       press back (the window on top takes it: a dialog or menu, else the screen)
 *   wait <text> [<seconds>]    until a text or description containing <text> shows (default 15 s)
 *   sleep <ms>                 let <ms> pass (the app's clocks and real time)
 *   texts                      print what is on screen: "text", [description], field: "value", * = clickable
 *                              (Android text fields: field "hint": "value")
 *   screenshot <file.png>      save the screen (the activity's window, its dialogs and menus) as a PNG
 *   intent <action> [k=v ...]  deliver an intent with string extras to MainActivity (values may hold spaces)
 *   open <uri>                 deliver a deep link (ACTION_VIEW), e.g. open strangle://chat/<friend id>
 *   browser <email>            play the browser the app opened on the stand-in's web sign-in page: sign in as
 *                              <email> and follow its redirect back into the app
 *   pick-account <email>       answer the Google account picker with that account; cancel-account: cancel it
 *                              (cancel-account cancels any picker the app opened)
 *   pick-file <path>           answer the file, image or camera picker the app opened with that file
 *   push k=v ...               deliver a push message with that data to the messaging service
 *   new-token <token>          give the messaging service a new push token
 *   deactivate <email>         as the back end's admin, deactivate that account (only with the stand-in this run
 *                              started; the app's account-status check logs it out within 30 s)
 *   notifications              print the notifications shown, numbered
 *   notification <n> [<action>]  tap notification n, or its action button
 *   me                         print the signed-in user's id, username and email (ids for push, open, intent)
 *   home / return              put the app in the background / bring it back
 *   quit                       close the activity; a later intent, open or notification starts it again (cold start;
 *                              "intent android.intent.action.MAIN" launches it as from the home screen)
 * Toasts, new notifications and activities the app opens (pickers, browser, share) are printed as they come.
 */
package com.dorleto.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.config.AppEnvironment
import com.dorleto.app.core.fcm.StrangleFirebaseMessagingService
import com.dorleto.stubserver.StubServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.system.exitProcess

private val okhttpLog = Logger.getLogger("okhttp3.OkHttpClient")

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    okhttpLog.level = Level.WARNING // the app's HTTP log
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone 320 dp wide: on a wider screen, a text field in a dialog never lets Compose idle under Robolectric.
@Config(qualifiers = "w320dp-h780dp-xhdpi")
class AppLauncher {
    // Effects resume on the main thread, as on the app's main dispatcher.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    private var background = false
    private var request: ShadowActivity.IntentForResult? = null
    private var opened: Intent? = null
    private var toasts = 0
    private var notified = listOf<Notification>()
    private val service by lazy { Robolectric.setupService(StrangleFirebaseMessagingService::class.java) }
    private val outDir = File(System.getProperty("out") ?: ".")
    private var local: StubServer? = null

    @Test
    fun run() {
        val server = System.getProperty("server")?.let(URI::create)
        local = if (server == null) StubServer.start() else null
        ApiConfig.setEnvironment(AppEnvironment.createCustomLan(server?.host ?: "127.0.0.1", server?.port ?: local!!.port))
        if (local != null) println("Stand-in back end: ${local!!.baseUrl}")
        FirebaseApp.initializeApp(app) // on a phone Firebase's init provider does this; Robolectric runs no providers
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            val input = System.getProperty("steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
            input.forEachLine(lines::add)
            lines.add(END)
        }
        deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        report()
        while (true) {
            val line = lines.poll()?.trim()
            if (line == END) break
            if (line != null && (line.isEmpty() || line.startsWith("#"))) continue
            try {
                if (line == null) pass(100) // the app runs on while no step comes
                else {
                    println("> $line")
                    step(line.substringBefore(' '), line.substringAfter(' ', "").trim())
                }
            } catch (e: Throwable) {
                println("error: " + generateSequence(e) { it.cause }.map { it.message?.lineSequence()?.firstOrNull() ?: "$it" }.distinct().joinToString(": "))
            }
            report()
        }
        controller?.let { if (!background) it.pause(); it.stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        local?.close()
    }

    private fun step(name: String, arg: String) {
        when (name) {
            "tap" -> node(arg).reveal().control().performClick()
            "hold" -> node(arg).reveal().performTouchInput { longClick() }
            "type" -> {
                val label = arg.substringBefore('=').trim() // "" is in every field's text
                val text = arg.substringAfter('=').trim()
                val field = compose.onAllNodes(onScreen and hasSetTextAction() and (hasText(label, true) or hasContentDescription(label, true)))
                if (field.fetchSemanticsNodes().isNotEmpty()) field[0].performTextReplacement(text)
                else editTexts().first { "${it.hint} ${it.text}".contains(label, true) }.apply { requestFocus(); setText(text); setSelection(text.length) }
            }
            "back" -> WindowManagerGlobal.getInstance().windowViews.last { it.isShown }.let { top -> // a dialog or menu on top takes it
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            "wait" -> {
                val text = Regex("(.*?)(\\s+\\d+)?").matchEntire(arg)!!.groupValues
                val end = System.currentTimeMillis() + 1000 * (text[2].trim().toLongOrNull() ?: 15)
                while (!shows(text[1])) {
                    check(System.currentTimeMillis() < end) { "\"${text[1]}\" did not show" }
                    pass(100)
                }
            }
            "sleep" -> pass(arg.toLong())
            "texts" -> { activity(); texts().forEach { println("  $it") } }
            "screenshot" -> {
                val view = activity().window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { window -> // dialogs and menus too
                    val at = IntArray(2).also(window::getLocationOnScreen)
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); window.draw(canvas); canvas.restore()
                }
                val file = File(outDir, arg).absoluteFile.apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $file")
            }
            "intent" -> deliver(Intent(arg.substringBefore(' ')).apply {
                pairs(arg.substringAfter(' ', "")).forEach { (k, v) -> putExtra(k, v) }
            })
            "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
            "browser" -> {
                val url = checkNotNull(opened?.data) { "the app opened no browser" }.toString()
                OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url)
                    .post(FormBody.Builder().add("email", arg).build()).build()).execute().use { response ->
                    val location = checkNotNull(response.header("Location")) { "sign-in page answered ${response.code}" }
                    opened = null
                    deliver(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
                }
            }
            "pick-account" -> answer(GoogleSignIn.ACTION_ACCOUNT_PICKER, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, arg))
            "cancel-account" -> answer(null, Activity.RESULT_CANCELED, null)
            "pick-file" -> {
                val file = File(arg).absoluteFile.also { check(it.isFile) { "no file $it" } }
                val output = request?.intent?.let { if (it.action == MediaStore.ACTION_IMAGE_CAPTURE || it.action == MediaStore.ACTION_VIDEO_CAPTURE) it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) else null }
                if (output != null) app.contentResolver.openOutputStream(output)!!.use { file.inputStream().copyTo(it) }
                answer(null, Activity.RESULT_OK, when {
                    output != null -> null
                    request?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE -> file.readBytes().let { Intent().putExtra("data", BitmapFactory.decodeByteArray(it, 0, it.size)) } // a preview: the picture itself
                    else -> Intent().setData(Uri.fromFile(file))
                })
            }
            "push" -> service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(pairs(arg)).build())
            "new-token" -> service.onNewToken(arg)
            "deactivate" -> checkNotNull(local) { "only with the stand-in this run started" }.markAccount(arg, inactive = true)
            "notifications" -> active().forEachIndexed { i, n -> println("  ${i + 1}. ${describe(n.notification)}") }
            "notification" -> {
                val shown = active().getOrNull(arg.substringBefore(' ').toInt() - 1) ?: error("no notification ${arg.substringBefore(' ')}")
                val n = shown.notification
                val actionName = arg.substringAfter(' ', "")
                val pending = if (actionName.isEmpty()) n.contentIntent
                    else n.actions.orEmpty().firstOrNull { it.title.toString().equals(actionName, true) }?.actionIntent ?: error("no action $actionName")
                if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications().cancel(shown.tag, shown.id)
                val intent = shadowOf(pending).savedIntent
                if (shadowOf(pending).isActivity) deliver(intent) else app.sendBroadcast(intent)
            }
            "me" -> println(TokenManager.getInstance(app).getUser()?.let { "${it.id} ${it.username} ${it.email}" } ?: "signed out")
            "home" -> if (!background) { controller!!.pause().stop(); background = true }
            "return" -> if (background) { controller!!.restart().resume(); background = false }
            "quit" -> { controller?.let { if (!background) it.pause(); it.stop().destroy() }; controller = null; background = false }
            else -> error("unknown step $name")
        }
        pass(300) // animations and answers settle
    }

    /** Delivers [intent] to MainActivity: a new intent to the running one (brought to the front), or a start. */
    private fun deliver(intent: Intent) {
        intent.setClass(app, MainActivity::class.java)
        val running = controller
        if (running == null) {
            controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        } else if (background) {
            running.restart().newIntent(intent).resume()
            background = false
        } else {
            running.newIntent(intent)
        }
        compose.waitForIdle()
    }

    private fun answer(action: String?, code: Int, data: Intent?) {
        val asked = checkNotNull(request) { "the app asked for nothing" }
        check(action == null || asked.intent.action == action) { "the app asks for ${asked.intent.action}" }
        request = null
        shadowOf(activity()).receiveResult(asked.intent, code, data)
    }

    private fun activity() = checkNotNull(controller) { "the app is closed" }.get()

    /** Lets [ms] pass on the app's clocks (Compose's and the main looper's) and in real time, in steps of 100 ms. */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100)
            Thread.sleep(slice)
            compose.mainClock.advanceTimeBy(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
        compose.waitForIdle()
    }

    private fun matcher(text: String, substring: Boolean) = onScreen and
        (hasText(text, substring, ignoreCase = substring) or hasContentDescription(text, substring, ignoreCase = substring))

    /** Not beside the screen on a pager's other page; what lies below the fold or along a scrolling row still counts. */
    private val onScreen = SemanticsMatcher("on screen") { node ->
        val root = generateSequence(node) { it.parent }.last().boundsInWindow
        val x = node.positionInWindow.x
        x + node.size.width > root.left && x < root.right || generateSequence(node.parent) { it.parent }.none { SemanticsActions.PageRight in it.config }
    }

    /** The n-th node ("<text> #n") showing the text exactly, else containing it; vertical lists are scrolled to it if need be. */
    private fun node(arg: String): SemanticsNodeInteraction {
        val (text, index) = Regex("(.*?)(?:\\s+#(\\d+))?").matchEntire(arg)!!.destructured
        val n = index.toIntOrNull() ?: 1
        fun find() = listOf(false, true).map { matcher(text, it) }.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().size >= n }
        val found = find() ?: run {
            val lists = compose.onAllNodes(onScreen and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).fetchSemanticsNodes()
            lists.forEach { list ->
                val range = list.config[SemanticsProperties.VerticalScrollAxisRange]
                for (page in listOf(1f, -1f)) { // one way to its end, then the other
                    var pages = 30
                    while (find() == null && pages-- > 0 && (if (page > 0) range.value() < range.maxValue() else range.value() > 0f))
                        scroll(list, 0f, page * list.size.height * 0.8f)
                }
            }
            find()
        }
        return compose.onAllNodes(found ?: error("no \"$text\" on screen" + if (n > 1) " (#$n)" else ""))[n - 1]
    }

    /**
     * Scrolls [list] by [dx], [dy] (in its scrolling direction) and lets the scroll run. The scroll runs on the app's
     * dispatcher, which the library's performScrollTo and performScrollToNode don't wait for: they loop for ever.
     */
    private fun scroll(list: SemanticsNode, dx: Float, dy: Float) {
        compose.runOnUiThread { list.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
        pass(200)
    }

    /** Scrolls the list around the node until the node shows whole, or as far as it goes (a few tries). */
    private fun SemanticsNodeInteraction.reveal() = apply {
        fun delta(start: Float, end: Float, from: Float, to: Float) = when {
            start < from -> start - from
            end > to -> minOf(end - to, start - from)
            else -> 0f
        }
        repeat(10) {
            val node = fetchSemanticsNode()
            val list = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return this
            val view = list.boundsInRoot
            val at = node.positionInRoot
            fun reversed(axis: SemanticsPropertyKey<ScrollAxisRange>) = if (list.config.getOrNull(axis)?.reverseScrolling == true) -1f else 1f
            val dx = delta(at.x, at.x + node.size.width, view.left, view.right) * reversed(SemanticsProperties.HorizontalScrollAxisRange)
            val dy = delta(at.y, at.y + node.size.height, view.top, view.bottom) * reversed(SemanticsProperties.VerticalScrollAxisRange)
            if (dx == 0f && dy == 0f) return this
            scroll(list, dx, dy)
        }
    }

    /** The control on the label's line, where the label's node can't be clicked (a radio button's or a checkbox's row). */
    private fun SemanticsNodeInteraction.control(): SemanticsNodeInteraction {
        val node = fetchSemanticsNode()
        if (SemanticsActions.OnClick in node.config) return this
        val line = node.boundsInRoot
        val control = node.parent?.children.orEmpty().filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.center.y in line.top..line.bottom }
            .minByOrNull { abs(it.boundsInRoot.center.x - line.center.x) } ?: return this
        return compose.onNode(SemanticsMatcher("beside ${node.id}") { it.id == control.id })
    }

    private fun shows(text: String): Boolean {
        compose.waitForIdle()
        return compose.onAllNodes(matcher(text, true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** One line per node holding a text, a description or a field, in screen order, every window. */
    private fun texts(): List<String> = buildList {
        fun walk(node: SemanticsNode) {
            val c = node.config
            val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { "\"$it\"" }
            val descriptions = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            val field = c.getOrNull(SemanticsProperties.EditableText)?.let { "field: \"$it\"" }
            val parts = texts + descriptions + listOfNotNull(field)
            if (parts.isNotEmpty() && onScreen.matches(node)) add((if (SemanticsActions.OnClick in c) "* " else "") + parts.joinToString(" "))
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        editTexts().forEach { add("field \"${it.hint ?: ""}\": \"${it.text}\"") }
    }

    /** The Android text fields shown (the chat's input is one, inside an AndroidView). */
    private fun editTexts(): List<EditText> = buildList {
        fun walk(view: View) {
            if (view is EditText && view.isShown) add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity().window.decorView)
    }

    private fun pairs(text: String): Map<String, String> =
        Regex("(\\S+?)=(.*?)(?=\\s+\\S+?=|$)").findAll(text).associate { it.groupValues[1] to it.groupValues[2] }

    private fun notifications() = app.getSystemService(NotificationManager::class.java)!!

    private fun active() = notifications().activeNotifications.toList()

    private fun describe(n: Notification) = listOfNotNull(
        n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
    ).joinToString(": ") + n.actions.orEmpty().joinToString("") { " [${it.title}]" }

    /** Prints what came since the last step: toasts, notifications, activities the app opened, the app closing. */
    private fun report() {
        if (controller?.get()?.isFinishing == true) {
            step("quit", "")
            println("the app closed")
        }
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val shown = active().map { it.notification }
        shown.filter { n -> notified.none { it === n } }.forEach { println("notification: ${describe(it)}") }
        notified = shown
        val seen = mutableListOf<Intent>()
        while (true) {
            val asked = shadowOf(app).nextStartedActivityForResult ?: break
            seen += asked.intent
            if (asked.requestCode < 0) opens(asked.intent) else {
                request = asked
                println("the app asks for ${asked.intent.action ?: asked.intent} (answer: pick-account, pick-file, cancel-account)")
            }
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (seen.none { it.filterEquals(started) }) opens(started)
        }
    }

    private fun opens(intent: Intent) {
        if (intent.component?.className == MainActivity::class.java.name) return
        opened = intent
        println("the app opens ${intent.action} ${intent.data ?: ""}")
    }

    private companion object { const val END = "\u0000end" }
}
