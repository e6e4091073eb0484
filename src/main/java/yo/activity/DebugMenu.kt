/*
 * Builds a debug menu dialog for the running App: buildMenuDialog fills a list of label and
 * command items, adding some entries by Flags and Features, and wires a click listener that
 * dispatches on each command string. The time swipe tutorial, sprite tree dump and options dump
 * are posted to app.threadController; other commands run in the click callback. The server item
 * opens a second dialog whose text is stored by saveServerUrl in both ServerUrlPrefs and
 * ClientIdProvider. Cache cleaning deletes the landscape directory and two appdata directories,
 * then shows a toast.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.landscape.region.LandscapeUrls
import app.host.server.api.client.ClientIdProvider
import yolib.util.io.StreamUtils
import lib.android.AndroidApp
import core.android.Features
import rs.lib.mp.Logger
import lib.android.system.settings.LocationSettingsNavigator
import n.e.host.MenuAdapter
import rs.lib.mp.Flags
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.device2.DeviceMetrics
import yo.app.App
import yo.app.R
import yo.host.Host
import yo.host.prefs.ServerUrlPrefs
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.model.repository.Options
import yo.tv.TvFragment
import java.io.File

class DebugMenu(myApp: App) {
    /**
     * Kept to reach the App's current activity, fragment, thread controller and view when a
     * command runs.
     */
    private val app: App = myApp

    /**
     * Reads app.activity on each call, so dialogs and toasts use whatever activity the App holds
     * at that moment.
     */
    private fun getActivity(): Activity {
        return app.activity
    }

    /**
     * Returns the dialog without showing it; the caller must show it. The click listener keeps a
     * reference so each command can dismiss it.
     */
    fun buildMenuDialog(): AlertDialog {
        val activity: Activity = app.activity
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; the root becomes the dialog's whole content through setView.
        val root = inflater.inflate(R.layout.simple_list_layout, null)
        // Each Item pairs the label shown in the list with the command string matched in
        // onItemClick.
        val itemList = arrayListOf(
                MenuAdapter.Item("Test 2", "test2"),
                MenuAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
                MenuAdapter.Item("Dump Device info", "dumpSpriteTree"),
                MenuAdapter.Item("Dump Options", "dumpOptions"),
                MenuAdapter.Item("Call garbage collector", "gc"),
                MenuAdapter.Item("Clean landscape cache", "cleanLandscapeCache")
        )
        if (Flags.serverItemEnabled) {
            // Inserted at index 0 so the server entry heads the list.
            itemList.add(0, MenuAdapter.Item("Server", "server"))
        }
        // Debug entries are appended at the end; the legacy organizer entry also needs
        // Features.legacyOrganizer.
        if (Flags.debugItemsEnabled) {
            itemList.add(MenuAdapter.Item("Temperature leap notification", "temperatureLeapNotification"))
            itemList.add(MenuAdapter.Item("Rain notification", "rainNotification"))
            itemList.add(MenuAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
            if (Features.legacyOrganizer) {
                itemList.add(MenuAdapter.Item("Old landscape organizer", "oldLandscapeOrganizer"))
            }
        }
        val builder = AlertDialog.Builder(activity)
        builder.setView(root)
        val dialog = builder.create()
        val f = app.fragment
        val list = root.findViewById<View>(R.id.list) as ListView
        val items = itemList.toTypedArray()
        list.adapter = MenuAdapter(activity, R.layout.simple_list_item, R.id.simple_list_item, items)
        // The listener reads items back from the list's adapter by click position, so the adapter
        // order is the menu order.
        list.onItemClickListener = MenuItemClickListener(list, this, dialog, f)
        return dialog
    }

    private class MenuItemClickListener(
            private val list: ListView,
            private val menu: DebugMenu,
            private val dialog: AlertDialog,
            private val fragment: Fragment?
    ) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = list.adapter.getItem(position) as MenuAdapter.Item
            val command = item.command
            // The server and timeSwipeTutorial commands are checked before the when block and have
            // no branch in it, so the when does nothing for them.
            if (command == "server") {
                menu.showServerUrlDialog()
                dialog.dismiss()
            }
            if (command == "timeSwipeTutorial") {
                // Both the tutorial start and the dismiss run later on the thread controller, not
                // in the click callback.
                menu.app.threadController.post {
                    menu.app.mediaController.getGuideTour().startTimeSwipeTutorial()
                    dialog.dismiss()
                }
            }
            when (command) {
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        fragment.getGuideController().showHomeGuide()
                    }
                }
                "cleanLandscapeCache" -> {
                    menu.cleanLandscapeCache()
                    dialog.dismiss()
                }
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.scheduleRetry(1000, Host.instance.context)
                    dialog.dismiss()
                }
                "oldLandscapeOrganizer" -> {
                    // The cast throws if the fragment is not a TvFragment; this branch does not
                    // dismiss the dialog.
                    val f = fragment as TvFragment
                    f.openLandscapeOrganizerLegacy(null)
                }
                "test2" -> {
                    (fragment as MainFragment).getGuideController().startTestController()
                    dialog.dismiss()
                }
                "rainNotification" -> {
                    Host.instance.rainNotifier.runTestCheck()
                    dialog.dismiss()
                }
                "temperatureLeapNotification" -> {
                    Host.instance.temperatureLeap.requestCheckNow()
                    dialog.dismiss()
                }
                "dumpMemory" -> menu.dumpMemory()
                "dumpSpriteTree" -> menu.dumpSpriteTree()
                "dumpOptions" -> menu.dumpOptions()
                "gc" -> Runtime.getRuntime().gc()
            }
        }
    }

    /**
     * Deletes the landscape directory from LandscapeUrls and an appdata folder under both the app
     * files dir and LocationSettingsNavigator's data dir; only the first deletion's result is
     * logged.
     */
    private fun cleanLandscapeCache() {
        val context = AndroidApp.getInstance().getContext()
        val cacheDir = File(LandscapeUrls.getLandscapeDir())
        val result = StreamUtils.deleteDirectory(cacheDir)
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=$cacheDir, result=$result")
        var dir = File(context.filesDir, "appdata")
        StreamUtils.deleteDirectory(dir)
        dir = File(LocationSettingsNavigator.getDataDir(context), "appdata")
        StreamUtils.deleteDirectory(dir)
        val activity: Activity = getActivity()
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }


    private fun showServerUrlDialog() {
        val activity: Activity = getActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Server URL")
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // Prefills with the saved URL, or with the ClientIdProvider URL when none is saved.
        var url = ServerUrlPrefs.getServerUrl()
        if (url == null) {
            url = ClientIdProvider.getServerUrl()
        }
        input.setText(url)
        val len = url.length
        // The cursor goes just before the host suffix when the URL contains it; otherwise it goes
        // to the end, so a 10-character URL without the suffix gets position 10.
        var pos = url.indexOf(".appserver.example")
        if (pos == -1) {
            pos = len
        }
        input.setSelection(pos)
        builder.setView(input)
        // OK passes the text as typed; an empty text clears the saved URL in saveServerUrl.
        builder.setPositiveButton("OK") { dialog: DialogInterface?, which: Int -> saveServerUrl(input.text.toString()) }
        builder.setNegativeButton(ErrorStrings.translate("Cancel")) { dialog: DialogInterface, which: Int -> dialog.cancel() }
        val dialog = builder.create()
        val w = dialog.window!!
        // Asks for the soft keyboard to show along with the dialog window.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The keyboard call is posted to the view, so it runs on a later pass of the message queue
        // rather than inside the focus callback; gaining focus shows the keyboard and losing it
        // hides it.
        input.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            view.post {
                val activity1: Activity = getActivity()
                val imm = activity1.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        // Focus is requested after the listener is attached, so a focus change here goes through
        // that listener.
        input.requestFocus()
    }

    /**
     * An empty string means no override: prefs get null and the client gets the built-in default
     * URL, while any other text goes unchanged to both.
     */
    private fun saveServerUrl(url: String?) {
        var url = url
        if ("" == url) {
            url = null
        }
        ServerUrlPrefs.setServerUrl(url)
        if (url == null) {
            url = "http://android1.appserver.example"
        }
        ClientIdProvider.setServerUrl(url)
    }

    /**
     * Runs on the thread controller, where it reads app.view's stage; checkNotNull throws
     * IllegalStateException if there is no stage.
     */
    private fun dumpSpriteTree() {
        app.threadController.post {
            val stage = app.view.getStage()
            checkNotNull(stage)
            Logger.log(DisplayObjectUtil.INSTANCE.describe(stage))
        }
    }

    private fun dumpMemory() {
        // Requests a collection before the memory info is logged.
        System.gc()
        Logger.log(DeviceMetrics.getMemoryInfo())
    }

    private fun dumpOptions() {
        // Logs the string form of Options.read from the thread controller's thread.
        app.threadController.post {
            Logger.log(Options.read.toString())
        }
    }
}
