package br.com.selvotor.sscarregamento;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests and the start share: a local S.I.G. on 127.0.0.1 that answers with the text in
 * resposta and keeps the last request, and the AsyncTasks run to their end on demand.
 */
public abstract class Base {
	HttpServer sig;
	/**
	 * Volatile because the server's thread reads resposta and writes uri and corpo while the test
	 * thread does the reverse. resposta must be set before any request, since the handler calls
	 * getBytes on it.
	 */
	volatile String resposta;
	volatile String uri, corpo;
	PausedExecutorService tarefas = new PausedExecutorService();

	@Before
	public void sobe() throws IOException {
		// These MainActivity fields are static, so they are reset here instead of keeping what the
		// previous test left.
		MainActivity.mIdx = 0;
		MainActivity.carregandoClientes = 0;
		ShadowPausedAsyncTask.overrideExecutor(tarefas);
		// Port 0 lets the system pick a free port, and url reads back the one chosen.
		sig = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sig.createContext("/", ex -> {
			uri = ex.getRequestURI().toString();
			corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		sig.start();
	}

	@After
	public void desce() {
		sig.stop(0);
	}

	SharedPreferences preferencias() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void prefs(String sigUrl, String ugb) {
		preferencias().edit().putString("sig_url", sigUrl).putString("ugb", ugb).commit();
	}

	String url() {
		return "http://127.0.0.1:" + sig.getAddress().getPort();
	}

	/** Runs every pending task and message until none is left. */
	void roda() {
		// The loop is needed because a finished task can post work to the looper that starts
		// another task. It ends once a pass runs no task.
		do {
			shadowOf(getMainLooper()).idle();
		} while (tarefas.runAll() > 0);
	}

	/** The client names the spinner lists. */
	List<String> nomes() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < MainActivity.mSpinner.getCount(); ++i) {
			Cursor c = (Cursor) MainActivity.mSpinner.getItemAtPosition(i);
			l.add(c.getString(c.getColumnIndex("nome")));
		}
		return l;
	}

	ActivityController<MainActivity> abre() {
		ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
		roda();
		return a;
	}
}
