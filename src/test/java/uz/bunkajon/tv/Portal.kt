package uz.bunkajon.tv

import android.content.Context
import android.os.Looper
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import portal.BunkaPortal

/** Test helper: the portal stand-in in stubs/, started once and reset for each test, and waiting. */
object Portal {
    init {
        // Robolectric's native graphics looks its JNI classes (java/nio buffers) up once per process, on the
        // first call that needs them; on an app's worker thread that lookup can fail and abort the JVM. One
        // decode here, on the test's thread, does it before any test's background work.
        android.graphics.BitmapFactory.decodeFile("/dev/null")
    }
    val server: BunkaPortal = BunkaPortal.start(0).also { System.setProperty("bunka.base", it.base()); trust(it.certificate()) }

    /** Trusts the stand-in's https certificate, as a device trusts one installed on it. Each Robolectric
     *  sandbox starts its own stand-in, so their certificates gather in one store for the whole JVM. */
    private fun trust(cert: java.security.cert.Certificate) {
        val ks = System.getProperties().getOrPut("portal.trust") {
            java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType()).apply { load(null) } } as java.security.KeyStore
        synchronized(ks) { ks.setCertificateEntry("portal" + ks.size(), cert) }
        val tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(
            javax.net.ssl.SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    /** Resets the portal and forgets what the app loaded from it in earlier tests. */
    fun fresh(): BunkaPortal {
        server.reset(); check(Bunka.BASE == server.base())
        for ((name, v) in listOf("channels" to emptyList<Any>(), "groups" to emptyList<Any>(), "epg" to emptyMap<Any, Any>(), "loadedAt" to 0L))
            Bunka::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, v)
        uz.bunkajon.tv.app.Api.me = null; uz.bunkajon.tv.app.Api.site = null
        return server
    }

    /** What a README start command shows: the screen's texts, and its picture as a PNG under target/screens. */
    fun show(name: String, texts: List<CharSequence>, picture: android.graphics.Bitmap) {
        println("== $name: " + texts.joinToString(" | "))
        val f = java.io.File("target/screens/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: picture in ${f.path}")
    }

    /** Signs in over HTTP and stores the session where the portal page stores it. */
    fun signIn(ctx: Context, login: String, pass: String): String {
        val s = post("/api/login", JSONObject().put("login", login).put("password", pass)).getString("session")
        Bunka.saveToken(ctx, s)
        return s
    }

    fun post(path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val c = URL(server.base() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val s = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(s)
    }

    /** Runs the main looper until cond holds (background work goes on in real threads). */
    fun idleUntil(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
