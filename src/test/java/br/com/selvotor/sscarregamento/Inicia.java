package br.com.selvotor.sscarregamento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: Robolectric is the Android host here, as a phone would be. The S.I.G.
 * address and UGB given as -Dsig_url and -Dugb are stored as Config stores them, MainActivity is
 * launched and resumed, and once the first client load ends this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicia extends Base {
	@Test
	public void inicia() {
		prefs(System.getProperty("sig_url", ""), System.getProperty("ugb", ""));
		abre();
		System.out.println("Clientes:");
		for (String nome : nomes()) {
			System.out.println("  " + nome);
		}
		System.out.println("Botão: " + MainActivity.btnSalvar.getText());
		System.out.println("Tempo: " + MainActivity.txtTempo.getText());
		System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
	}
}
