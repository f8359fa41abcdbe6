/*
 * Checks the Config preference screen: the summaries it builds from stored preferences and the
 * database, its refusal to change the UGB while records await sending, and the client load it
 * starts against the local server.
 */
package br.com.selvotor.sscarregamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends Base {
	/**
	 * With pendente, a timing is started and ended on client 3. This leaves one record to send,
	 * which the tx summary and the UGB refusal depend on.
	 */
	Config abreConfig(boolean pendente) {
		prefs(url(), "7");
		Db db = new Db(RuntimeEnvironment.getApplication());
		db.clientesInsert(3, "Alfa");
		if (pendente) {
			db.correnteSetInicio(3);
			db.correnteSetFim("x");
		}
		db.close();
		return Robolectric.setupActivity(Config.class);
	}

	String sumario(Config c, String chave) {
		return c.findPreference(chave).getSummary().toString();
	}

	@Test
	public void mostraConfiguracaoERecusaNovaUgbComPendentes() {
		Config c = abreConfig(true);
		assertEquals(url(), sumario(c, "sig_url"));
		assertEquals("7", sumario(c, "ugb"));
		assertEquals("Clientes (1 carregado)", sumario(c, "carrega_clientes"));
		assertEquals("1 pendente(s) para envio", sumario(c, "tx"));

		// The commit goes through, yet the value read back is still 7, and an alert asks for the
		// pending records to be sent first.
		preferencias().edit().putString("ugb", "9").commit();
		assertEquals("7", preferencias().getString("ugb", ""));
		assertEquals("Antes de mudar o código da UGB, transmita os registros pendentes",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void ugbMudaSemPendentes() {
		Config c = abreConfig(false);
		preferencias().edit().putString("ugb", "9").commit();
		assertEquals("9", sumario(c, "ugb"));
	}

	@Test
	public void carregaClientes() {
		Config c = abreConfig(false);
		Preference p = c.findPreference("carrega_clientes");
		// There are three entries, but the one with id x is not counted. The summary then reads 2,
		// not 3, so Alfa was replaced rather than added to.
		resposta = "{\"err\":\"\",\"ret\":[{\"id_cliente\":\"5\",\"clnome\":\"Zeta\"},{\"id_cliente\":\"6\",\"clnome\":\"Beta\"},"
				+ "{\"id_cliente\":\"x\",\"clnome\":\"Xis\"}]}";
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		roda();
		assertEquals("Clientes (2 carregado)", sumario(c, "carrega_clientes"));
		assertEquals("Clientes carregados com sucesso", ShadowToast.getTextOfLatestToast());
		// No fragment tagged status is left once the load ends.
		assertNull(c.getFragmentManager().findFragmentByTag("status"));

		resposta = "{\"err\":\"UGB inexistente\"}";
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		roda();
		assertEquals("Falha carregando clientes - UGB inexistente", ShadowToast.getTextOfLatestToast());
		// A failed load leaves the clients already stored untouched.
		assertEquals("Clientes (2 carregado)", sumario(c, "carrega_clientes"));
	}
}
