/*
 * Drives MainActivity on Robolectric against the local server. It covers the client load at start,
 * on resume and from the menu, and that load's failures. It also covers timing a client, stopping
 * with notes, sending the records, the password before settings, and dhms. Most tests start from
 * comClientes, which stores two clients for UGB 7, and they read the activity's static widgets
 * directly.
 */
package br.com.selvotor.sscarregamento;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Menu;
import android.widget.EditText;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Base {
	/**
	 * Zeta comes first here, but the spinner lists Alfa, Zeta, so the list is ordered by name and
	 * position 0 is Alfa, id 3.
	 */
	static final String ALFA_ZETA = "{\"err\":\"\",\"ret\":[{\"id_cliente\":\"5\",\"clnome\":\"Zeta\"},"
			+ "{\"id_cliente\":\"3\",\"clnome\":\"Alfa\"}]}";
	static final String BETA = "{\"err\":\"\",\"ret\":[{\"id_cliente\":\"8\",\"clnome\":\"Beta\"}]}";

	ActivityController<MainActivity> comClientes() {
		resposta = ALFA_ZETA;
		prefs(url(), "7");
		return abre();
	}

	String botao() {
		return MainActivity.btnSalvar.getText().toString();
	}

	/**
	 * menu is a private field of the activity, so it is read by reflection.
	 */
	boolean visivel(MainActivity a, int id) {
		return ReflectionHelpers.<Menu>getField(a, "menu").findItem(id).isVisible();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the dialog's field and presses one of its buttons. */
	void responde(String texto, int botao) {
		// The latest dialog must be an AlertDialog with an editText1 field, and roda lets any task
		// the click starts finish.
		AlertDialog d = dialogo();
		((EditText) d.findViewById(R.id.editText1)).setText(texto);
		d.getButton(botao).performClick();
		roda();
	}

	void clica() {
		MainActivity.btnSalvar.performClick();
		roda();
	}

	@Test
	public void inicioCarregaClientesEMostraTela() {
		ActivityController<MainActivity> c = comClientes();
		MainActivity a = c.get();
		assertEquals("/ugb_info.php?acao=carregamento_clientes&id_dep=7", uri);
		assertEquals(Arrays.asList("Alfa", "Zeta"), nomes());
		assertEquals("Iniciar", botao());
		assertEquals("00h00m00s", MainActivity.txtTempo.getText().toString());
		assertTrue(visivel(a, R.id.action_settings) && visivel(a, R.id.action_cl));
		assertFalse(visivel(a, R.id.action_tx));

		// Within 5 minutes a resume only redraws; after them it loads again.
		resposta = BETA;
		c.pause().resume();
		roda();
		assertEquals(Arrays.asList("Alfa", "Zeta"), nomes());
		// Moving the last load time back by REFRESH makes the next resume fall past the interval,
		// so BETA is fetched.
		a.ultCarregamentoMillis -= MainActivity.REFRESH;
		c.pause().resume();
		roda();
		assertEquals(Arrays.asList("Beta"), nomes());
	}

	@Test
	public void menuCarregaClientes() {
		MainActivity a = comClientes().get();
		// With two entries the progress reaches 2 of 2, yet the one with id x is not kept.
		resposta = BETA.replace("]", ",{\"id_cliente\":\"x\",\"clnome\":\"Xis\"}]");
		shadowOf(a).clickMenuItem(R.id.action_cl);
		roda();
		assertEquals("Carregando registro 2 de 2 (100%)", shadowOf((ProgressDialog) dialogo()).getMessage());
		assertEquals(Arrays.asList("Beta"), nomes());
		assertEquals("Clientes carregados com sucesso", toast());
	}

	@Test
	public void falhasDaCargaDeClientesMantemOsClientes() throws Exception {
		MainActivity a = comClientes().get();
		int porta;
		// The socket is closed at once, leaving a port with nothing listening, so the connection
		// fails.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		// Each case is the S.I.G. URL, the response and the start of the expected reason: no URL,
		// an err from the server, a body that is not JSON, and no server at all.
		String[][] casos = {
				{ "", ALFA_ZETA, "ERRO: Endereço do SIG não informado." },
				{ url(), "{\"err\":\"UGB inexistente\"}", "UGB inexistente" },
				{ url(), "<html>", "ERRO: formato inválido: " },
				{ "http://127.0.0.1:" + porta, ALFA_ZETA, "ERRO: Problema na comunicação com servidor, checar rede" } };
		for (String[] caso : casos) {
			prefs(caso[0], "7");
			resposta = caso[1];
			shadowOf(a).clickMenuItem(R.id.action_cl);
			roda();
			// Only the start is compared, since a message may go on past the expected text.
			assertTrue(toast(), toast().startsWith("Falha carregando clientes - " + caso[2]));
			assertEquals(2, a.mDb.clientesGetRowCount());
		}
		// A response between parentheses is accepted.
		prefs(url(), "7");
		resposta = "(" + BETA + ")";
		shadowOf(a).clickMenuItem(R.id.action_cl);
		roda();
		assertEquals(Arrays.asList("Beta"), nomes());
	}

	@Test
	public void escolheClienteAntesDeIniciar() {
		MainActivity a = comClientes().get();
		// Position 1 is Zeta, id 5, which the new timing must use.
		MainActivity.mSpinner.setSelection(1);
		roda();
		// The open list draws the other row too; the selection stays.
		MainActivity.mSpinner.getAdapter().getDropDownView(0, null, MainActivity.mSpinner);
		clica();
		Cursor c = a.mDb.correnteGetRow();
		assertTrue(c.moveToFirst());
		assertEquals(5, c.getInt(0));
	}

	@Test
	public void iniciaContaEVoltaAposReinicio() {
		ActivityController<MainActivity> c = comClientes();
		clica();
		assertEquals("Parar", botao());
		assertFalse(MainActivity.mSpinner.isEnabled());
		// Backdate the start by an hour; the next second's refresh shows it.
		c.get().mDb.getWritableDatabase().execSQL("UPDATE corrente SET inicio=datetime(inicio,'-1 hour')");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		roda();
		assertTrue(MainActivity.txtTempo.getText().toString().startsWith("01h00m0"));

		// After a restart the timing shows again, on its client, now second in the list.
		c.pause().stop().destroy();
		// mIdx is static, so it still holds what the first run left there.
		MainActivity.mIdx = 0;
		// Aaa, id 1, sorts before Alfa, so the running client, id 3, moves to position 1.
		resposta = ALFA_ZETA.replace("[", "[{\"id_cliente\":\"1\",\"clnome\":\"Aaa\"},");
		c = abre();
		assertEquals("Parar", botao());
		assertEquals(1, MainActivity.mSpinner.getSelectedItemPosition());

		// With S.I.G. out of reach, a restart still shows the stored clients and the timing.
		c.pause().stop().destroy();
		// An empty URL makes the load fail, so the names come from the database.
		prefs("", "7");
		abre();
		assertEquals(Arrays.asList("Aaa", "Alfa", "Zeta"), nomes());
		assertEquals("Parar", botao());
	}

	@Test
	public void semClientesNaoInicia() {
		prefs("", "7");
		// Pressed before the clients are read; once read, an empty list leaves the button off.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		clica();
		assertTrue(ShadowToast.showedToast("Banco de dados sem clientes"));
		assertFalse(MainActivity.btnSalvar.isEnabled());
		assertFalse(a.mDb.correnteGetRow().moveToFirst());
	}

	@Test
	public void paraComObservacaoETransmite() {
		comClientes();
		clica();
		// The second click stops the timing and asks for notes, and cancelling leaves the timing
		// running.
		clica();
		assertEquals("Informe as observações", shadowOf(dialogo()).getTitle());
		responde("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Parar", botao());

		clica();
		// Confirming saves the record, whose id 1 shows in a toast, and then sends it.
		responde("carga ok", DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("Sucesso salvando dados (id 1)"));
		assertEquals("1 lançamentos enviado com sucesso", toast());
		assertEquals("Iniciar", botao());
		// cl_cod 3 is Alfa, the client at position 0 when nothing was chosen.
		assertTrue(corpo, corpo.contains("\"cl_cod\":3") && corpo.contains("\"obs\":\"carga ok\""));
	}

	@Test
	public void transmissaoQueFalhaFicaPendente() {
		MainActivity a = comClientes().get();
		// The load request was already answered during comClientes, so this error only hits the
		// sending, and the record stays stored.
		resposta = "{\"err\":\"recusado\"}";
		clica();
		clica();
		responde("x", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Falha enviando lançamentos - recusado", toast());
		assertEquals(1, a.mDb.lancamentoGetRowCount());
		assertTrue(visivel(a, R.id.action_tx));

		resposta = "{\"err\":\"\"}";
		shadowOf(a).clickMenuItem(R.id.action_tx);
		roda();
		assertEquals("/ugb_info.php?acao=carregamento_salva&id_dep=7", uri);
		assertEquals("1 lançamentos enviado com sucesso", toast());
		assertEquals(0, a.mDb.lancamentoGetRowCount());
		assertFalse(visivel(a, R.id.action_tx));
	}

	@Test
	public void senhaProtegeConfiguracoes() {
		MainActivity a = comClientes().get();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		roda();
		// A blank password gives a toast, and the password dialog is shown again. A wrong password
		// keeps the dialog open.
		responde("", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Senha em branco!!!", toast());
		assertEquals("Acesso Restrito", shadowOf(dialogo()).getTitle());
		responde("errada", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Senha inválida", toast());
		assertTrue(dialogo().isShowing());
		responde(MainActivity.SENHA, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Config.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dhmsMostraDiasSoQuandoHa() {
		// 3725 s is 1 h 2 min 5 s. 90061 is 86400 + 3600 + 60 + 1, so one day and one of each
		// smaller unit.
		assertEquals("01h02m05s", MainActivity.dhms(3725));
		assertEquals("01d01h01m01s", MainActivity.dhms(90061));
	}
}
