/*
 * Shows that at most one timing is open at a time. Ending with none open, or starting a second,
 * gives -1, and ending the open one moves it to the records to send, with its client as cl_cod.
 */
package br.com.selvotor.sscarregamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
	@Test
	public void umaSoLinhaCorrente() {
		Db db = new Db(RuntimeEnvironment.getApplication());
		assertEquals(-1, db.correnteSetFim("sem linha"));
		assertEquals(1, db.correnteSetInicio(3));
		assertEquals(-1, db.correnteSetInicio(5));
		assertEquals(1, db.correnteSetFim("ok"));
		assertFalse(db.correnteGetRow().moveToFirst());
		assertEquals(1, db.lancamentoGetRowCount());
		assertTrue(db.lancamentoGetJSONArray().toString().contains("\"cl_cod\":3"));
		db.close();
	}
}
