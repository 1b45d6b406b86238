/*
 * Builds a single-activity UI entirely in code, with screens for sign-in, a home list of the
 * circle's wishes, a dependent's detail and account deletion. Each screen replaces the whole
 * content through screen. API work goes through run, which does the work on a new thread and then
 * either continues on the UI thread or shows the error as a toast. The circle JSON fetched by
 * loadCircle is the shared state every screen reads, so it must be loaded before home runs. home
 * resets the filter fields that renderWishResults reads.
 */
package io.selbelix.mobile

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var api: SelbelixApi
    /**
     * Set while a run call is in flight. It is volatile because the tests poll it from outside the
     * UI thread to learn when background work has posted back.
     */
    @Volatile var busy = false
    /**
     * Starts empty, so list and string calls find no keys before the first load.
     */
    private var circle = JSONObject()
    private val modes = listOf("all", "mine", "managed", "gifts")
    /**
     * An index into modes, set by the first home spinner, whose labels follow the same order.
     */
    private var mode = 0
    /**
     * These are spinner positions, where 0 means no event or person filter; picked turns them into
     * ids.
     */
    private var event = 0
    private var person = 0
    private var query = ""
    private lateinit var results: LinearLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        api = SelbelixApi(this)
        // Sign-in shows while a stored token loads the circle, and stays if that fails.
        signIn()
        if (api.hasSession()) run(::loadCircle) { home() }
    }

    /**
     * Returns an empty string for a missing object, a missing key or a JSON null, so labels never
     * depend on how optString renders null.
     */
    fun string(o: JSONObject?, key: String): String = if (o == null || o.isNull(key)) "" else o.optString(key)

    /**
     * Only work runs off the UI thread, so it must not touch views; then and the toast always run
     * on the UI thread.
     */
    fun run(work: () -> Unit, then: () -> Unit) {
        busy = true
        Thread {
            // Any exception from work is captured here, and its message is shown in a toast
            // instead of escaping the thread.
            val error = try { work(); null } catch (e: Exception) { e }
            runOnUiThread {
                // busy is cleared before then runs, so a then that starts another run sets the
                // flag again.
                busy = false
                if (error == null) then() else Toast.makeText(this, "${error.message}", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    fun loadCircle() {
        circle = api.request("circle")
        // optLong gives 0 when the response has no id.
        api.circleId = circle.optLong("id")
    }

    /**
     * A missing object or a missing key gives an empty list; a!! is reached only when the array
     * exists, because the size is 0 otherwise.
     */
    private fun list(o: JSONObject?, key: String): List<JSONObject> =
        o?.optJSONArray(key).let { a -> List(a?.length() ?: 0) { a!!.getJSONObject(it) } }

    /**
     * Replaces the whole content view and returns the inner box, so callers can append views after
     * the fixed ones.
     */
    private fun screen(vararg views: View): LinearLayout {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        views.forEach(box::addView)
        setContentView(ScrollView(this).apply { addView(box) })
        return box
    }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; setOnClickListener { click() } }

    private fun field(hint: String, secret: Boolean = false) = EditText(this).apply {
        this.hint = hint
        if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun spinner(items: List<String>, selected: Int, listener: AdapterView.OnItemSelectedListener) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, items)
        setSelection(selected)
        onItemSelectedListener = listener
    }

    private fun signIn() {
        val user = field("Usuario")
        val password = field("Contraseña", true)
        screen(text("Iniciar sesión"), user, password, button("Entrar") {
            // The text is copied on the UI thread before the background work starts.
            val login = "${user.text}"
            val secret = "${password.text}"
            run({ api.login(login, secret); loadCircle() }) { home() }
        })
    }

    private fun home() {
        // Matches the state to the fresh widgets: every spinner starts at position 0 and the
        // search box is empty.
        mode = 0; event = 0; person = 0; query = ""
        val search = field("Buscar")
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every keystroke stores the text and redraws the list immediately.
            override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) { query = "$t"; renderWishResults() }
            override fun afterTextChanged(e: Editable?) = Unit
        })
        // Created before renderWishResults first runs, because that method writes only into this
        // container.
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val people = list(circle, "people")
        val box = screen(text(string(circle, "name")),
            spinner(listOf("Todos", "Mis deseos", "De mis dependientes", "Mis regalos"), 0, HomePickerListener({ mode = it }, this)),
            spinner(listOf("Todos los eventos") + list(circle, "events").map { string(it, "name") }, 0, HomePickerListener({ event = it }, this)),
            spinner(listOf("Todas las personas") + people.map { string(it, "name") }, 0, HomePickerListener({ person = it }, this)),
            search, results)
        // Adds one button for each person flagged managed, which opens that person's detail.
        people.filter { it.optBoolean("managed") }.forEach { dependent -> box.addView(button(string(dependent, "name")) { dependentDetail(dependent) }) }
        box.addView(button("Eliminar mi cuenta") { accountDeletion() })
        // If logout fails, run shows the toast and the home screen stays.
        box.addView(button("Salir") { run(api::logout) { signIn() } })
        renderWishResults()
    }

    /**
     * Position 0 is the leading "all" entry, so later positions shift by one: event position 2
     * gives the id of the second entry in events.
     */
    private fun picked(key: String, position: Int) = if (position == 0) 0L else list(circle, key)[position - 1].optLong("id")

    /**
     * Rebuilds the rows from scratch on each call. It turns every wish into a WishListItem and
     * keeps those that WishListFilter accepts for the current viewer, mode, ids and query.
     */
    fun renderWishResults() {
        results.removeAllViews()
        val eventID = picked("events", event)
        val personID = picked("people", person)
        list(circle, "wishes").map {
            WishListItem(it.optLong("owner"), it.optLong("event"), string(it, "title"), string(it, "person"), it.optBoolean("managed"), string(it, "commitment"))
        }.filter {
            // A 0 id means no filter on that field, as set by picked.
            WishListFilter.matches(it, circle.optLong("viewer"), modes[mode], eventID, personID, query)
        }.forEach { results.addView(text("${it.title} · ${it.personName}")) }
    }

    fun dependentDetail(dependent: JSONObject) {
        val groups = list(dependent, "groups")
        val box = screen(text(string(dependent, "name")), spinner(groups.map { string(it, "name") },
            groups.indexOfFirst { it.optLong("id") == api.circleId }, DependentDetailGroupListener(groups, this, dependent)))
        // Shows wishes from the loaded circle whose owner is this dependent.
        list(circle, "wishes").filter { it.optLong("owner") == dependent.optLong("id") }.forEach { box.addView(text(string(it, "title"))) }
        box.addView(button("Volver") { home() })
    }

    private fun accountDeletion() {
        // A mutable slot shared by the click handler, the watcher and the loader; it stays null
        // until the plan request returns.
        val plan = Ref.ObjectRef<JSONObject>()
        // Filled by the successor pickers and sent as-is in the deletion body.
        val successors = JSONObject()
        val password = field("Contraseña", true)
        val confirmation = field("Escribe ELIMINAR")
        val remove = button("Eliminar cuenta") {
            val body = JSONObject().put("password", "${password.text}").put("confirmation", "${confirmation.text}")
                .put("version", string(plan.element, "version")).put("successors", successors)
            // On success the stored session is cleared and sign-in is shown; on failure the toast
            // appears and this screen stays.
            run({ api.request("account-deletion", body); api.clear() }) { signIn() }
        }
        // Stays disabled until the watcher reacts to typed text.
        remove.isEnabled = false
        val watcher = AccountDeletionValidationWatcher(remove, password, confirmation, this, plan)
        password.addTextChangedListener(watcher)
        confirmation.addTextChangedListener(watcher)
        val box = screen(text("Eliminar cuenta"), password, confirmation, remove, button("Volver") { home() })
        // Requests the deletion plan, then adds a candidate picker for each group that needs a new
        // administrator.
        run({ plan.element = api.request("account-deletion") }) {
            list(plan.element, "groups").forEach { g ->
                val candidates = list(g, "candidates")
                box.addView(text("Quién administrará ${string(g, "name")}"))
                box.addView(spinner(candidates.map { string(it, "name") }, 0, AccountDeletionSuccessorListener(successors, g, candidates)))
            }
        }
    }
}
