/*
 * Robolectric tests drive MainActivity through its real screens without mocking SelbelixApi,
 * checking toasts, rows, session state and circle selection. Helpers find views by walking the
 * window's view tree in layout order. Every interaction ends with idle, so assertions see the
 * outcome of the background request. Tests that delete an account or stop a process run bash
 * stubs/start in finally.
 */
package io.selbelix.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Runs at least one pass of sleeping and draining the main looper, and repeats while the
     * activity's busy flag is set, so the result that run posts has been handled.
     */
    private fun idle(a: MainActivity) {
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (a.busy)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also(::idle)

    /**
     * Flattens the view tree depth-first but skips Spinner children, so spinner item views never
     * count as rows.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.takeIf { it !is Spinner }?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(a: MainActivity) = all(a.window.decorView).filterIsInstance<T>()

    /**
     * An exact class match leaves out Buttons and EditTexts, which subclass TextView, leaving only
     * labels and wish rows.
     */
    private fun rows(a: MainActivity) = views<TextView>(a).filter { it.javaClass == TextView::class.java }.map { "${it.text}" }

    /**
     * zip pairs values with fields in screen order and stops at the shorter list, so type(a,
     * "beto-clave") sets only the first field.
     */
    private fun type(a: MainActivity, vararg values: String) = views<EditText>(a).zip(values).forEach { (f, v) -> f.setText(v) }.also { idle(a) }

    private fun button(a: MainActivity, label: String) = views<Button>(a).first { it.text == label }

    private fun click(a: MainActivity, label: String) = button(a, label).performClick().also { idle(a) }

    /**
     * The spinner index counts spinners in screen order.
     */
    private fun pick(a: MainActivity, spinner: Int, position: Int) = views<Spinner>(a)[spinner].setSelection(position).also { idle(a) }

    private fun restartStandIn() = ProcessBuilder("bash", "stubs/start").inheritIO().start().waitFor()

    private fun signIn(user: String, password: String) = start().also { type(it, user, password); click(it, "Entrar") }

    @Test
    fun startsOnSignInAndSignsIn() {
        val a = signIn("ana", "mala")
        assertEquals(R.style.SelbelixTheme, a.packageManager.getActivityInfo(a.componentName, 0).themeResource)
        assertEquals(R.drawable.nav_person, a.resources.getIdentifier("nav_person", "drawable", a.packageName))
        // A wrong password leaves the sign-in screen showing, with the error in a toast.
        assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(a).contains("Iniciar sesión"))
        type(a, "ana", "ana-clave")
        click(a, "Entrar")
        assertEquals("Familia", rows(a).first())
    }

    @Test
    fun homeNarrowsWishes() {
        val a = signIn("ana", "ana-clave")
        // Subtracts the circle name row, leaving four wish rows.
        assertEquals(4, rows(a).size - 1)
        // Position 3 of the first spinner is the gifts mode.
        pick(a, 0, 3)
        assertEquals(listOf("Familia", "Canción de cuna en vinilo · Beto"), rows(a))
        pick(a, 0, 0)
        pick(a, 1, 1)
        assertEquals(listOf("Familia", "Bicicleta · Leo", "Canción de cuna en vinilo · Beto"), rows(a))
        pick(a, 1, 0)
        type(a, "  CANCION ")
        assertEquals(listOf("Familia", "Canción de cuna en vinilo · Beto"), rows(a))
    }

    @Test
    fun signsOut() {
        val a = signIn("ana", "ana-clave")
        click(a, "Salir")
        assertFalse(a.api.hasSession())
        assertTrue(rows(a).contains("Iniciar sesión"))
        // A fresh activity also starts on sign-in, so no token survived logout.
        assertTrue(rows(start()).contains("Iniciar sesión"))
        val b = signIn("ana", "ana-clave")
        try {
            // Ends the process whose id is in stubs/out/registry.pid, so logout must still end the
            // local session.
            ProcessBuilder("bash", "-c", "kill $(cat stubs/out/registry.pid); sleep 1").start().waitFor()
            click(b, "Salir")
            assertFalse(b.api.hasSession())
        } finally {
            restartStandIn()
        }
    }

    @Test
    fun dependentDetailFollowsItsGroups() {
        val a = signIn("ana", "ana-clave")
        click(a, "Leo")
        assertEquals(listOf("Leo", "Bicicleta"), rows(a))
        // Choosing another group switches api.circleId and shows that group's wishes.
        pick(a, 0, 1)
        assertEquals(11L, a.api.circleId)
        assertEquals(listOf("Leo", "Rompecabezas"), rows(a))
    }

    @Test
    fun deletesAccountWithSuccessor() {
        try {
            val a = signIn("beto", "beto-clave")
            click(a, "Eliminar mi cuenta")
            val remove = button(a, "Eliminar cuenta")
            type(a, "beto-clave", "eliminar")
            // A lowercase word keeps the button disabled even with the right password.
            assertFalse(remove.isEnabled)
            type(a, "mala", "ELIMINAR")
            assertTrue(remove.isEnabled)
            click(a, "Eliminar cuenta")
            // A wrong password still enables the button, and the refusal arrives as a toast.
            assertEquals("La contraseña no es correcta.", ShadowToast.getTextOfLatestToast())
            type(a, "beto-clave")
            click(a, "Eliminar cuenta")
            assertFalse(a.api.hasSession())
            signIn("beto", "beto-clave")
            // The deleted account can no longer sign in.
            assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast())
        } finally {
            restartStandIn()
        }
    }

    @Test
    fun apiGuardsItsSession() {
        val api = SelbelixApi(RuntimeEnvironment.getApplication())
        api.login("ana", "ana-clave")
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71), api.image("/api/v1/participant-photo?id=4").copyOf(4))
        // An absolute URL on another host must be refused before any request.
        assertTrue(runCatching { api.image("https://otro.example/api/v1/participant-photo?id=4") }.exceptionOrNull() is IllegalArgumentException)
        // Saving a token straight into the store makes the next request run with it.
        TokenStore(RuntimeEnvironment.getApplication()).save("vencido")
        val error = runCatching { api.request("circle") }.exceptionOrNull() as ApiError
        assertEquals(401, error.code)
        assertEquals("Tu sesión terminó. Inicia sesión de nuevo.", error.message)
        // A 401 response also removes the stored session.
        assertFalse(api.hasSession())
    }
}
