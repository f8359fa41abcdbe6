/*
 * Preference screen for the server address and the UGB code, which also downloads the client list
 * from the server. A background task fetches a JSON response, replaces the local client rows and
 * reports progress through a "status" dialog fragment posted to the UI thread.
 * onSharedPreferenceChanged keeps summaries current and refuses a UGB change while launches are
 * still pending. The AceiteDialogListener callbacks are empty.
 */
package br.com.selvotor.sscarregamento;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		AceiteDialogFragment.AceiteDialogListener {

	Handler mHandler;
	SharedPreferences mPrefs;
	/**
	 * Read only once, in onCreate, and used by the UGB guard to decide whether a change must be
	 * refused.
	 */
	int mLancCount;
	/**
	 * The last accepted UGB code, compared against new values in onSharedPreferenceChanged.
	 */
	String mUgb;

	private static final String TAG = "SSContentores-Config";

	/**
	 * Summaries from the preference XML, kept so counts can be appended to them and the UGB
	 * summary restored when the code is cleared.
	 */
	CharSequence mClientesSumario;
	CharSequence mUgbSumario;
	/**
	 * Filled by the background task from "ret2", or null when the response has no such key.
	 */
	JSONArray pendentes;

	HashMap<Long, Boolean> pendentesIgnorado = new HashMap<Long, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mHandler = new Handler();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		String sigUrl = mPrefs.getString("sig_url", "");
		if (sigUrl.length() > 0) {
			findPreference("sig_url").setSummary(sigUrl);
		}

		Db db = new Db(this);
		int nClientes = db.clientesGetRowCount();
		mLancCount = db.lancamentoGetRowCount();
		db.close();

		Preference carregaClientes = findPreference("carrega_clientes");
		mClientesSumario = carregaClientes.getSummary();
		carregaClientes
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.d(TAG, "preference Carrega Clientes clicado");
						pendentesIgnorado.clear();
						new CarregaClientesTask().execute();
						return false;
					}
				});
		// With 12 rows the summary becomes the original text followed by " (12 carregado)".
		carregaClientes.setSummary(mClientesSumario + " (" + nClientes
				+ " carregado)");

		Preference tx = findPreference("tx");
		tx.setSummary(mLancCount + " pendente(s) para envio");

		Preference ugb = findPreference("ugb");
		mUgb = mPrefs.getString("ugb", "");
		mUgbSumario = ugb.getSummary();

		if (mUgb.length() > 0) {
			ugb.setSummary(mUgb);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("sig_url")) {
			findPreference(key).setSummary(
					sharedPreferences.getString("sig_url", ""));
		} else if (key.equals("ugb")) {
			CharSequence ugb = sharedPreferences.getString("ugb", "");
			// The change is refused only when launches are pending, a UGB was already set, and the
			// new value differs. For example, with mUgb "5", three pending launches and a new
			// value "7", the alert is shown and "5" is written back.
			if (mLancCount > 0 && (mUgb != null && mUgb.length() > 0)
					&& !mUgb.equals(ugb)) {
				new AlertDialog.Builder(this)
						.setMessage(
								"Antes de mudar o código da UGB, transmita os registros pendentes")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("SSContentores").setCancelable(true)
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
				// Writing the old value back fires this listener again with a value equal to mUgb,
				// so that second pass goes past the guard and only refreshes the summary.
				sharedPreferences.edit().putString("ugb", mUgb).apply();
				return;
			}
			mUgb = ugb.toString();
			findPreference("ugb").setSummary(
					ugb.length() > 0 ? ugb : mUgbSumario);
		}
	}

	/**
	 * Runs the download off the UI thread and returns "OK" or an error text, which onPostExecute
	 * turns into a toast.
	 */
	private class CarregaClientesTask extends AsyncTask<Void, Void, String> {

		JSONObject json = null;
		int nClientes = 0;

		@Override
		protected String doInBackground(Void... params) {
			Db db = new Db(Config.this);

			HttpURLConnection urlConnection = null;

			try {
				atualizaStatus("Conectando no servidor S.I.G.", 0, 0);

				// A base address without a trailing slash gets one before ugb_info.php is
				// appended, and the UGB code is sent as id_dep.
				String addr = mPrefs.getString("sig_url", "").trim();
				if (addr.length() == 0) {
					return "ERRO: Endereço do SIG não informado.";
				}
				if (!addr.endsWith("/"))
					addr += "/";
				URL uri = new URL(addr + "ugb_info.php?acao=carregamento_clientes&id_dep=" +
		                   mPrefs.getString("ugb", ""));
				Log.d(TAG, uri.toString());
				urlConnection = (HttpURLConnection) uri.openConnection();

				urlConnection.setConnectTimeout(MainActivity.CONNECT_TIMEOUT);
				urlConnection.setReadTimeout(MainActivity.READ_TIMEOUT);
				urlConnection.connect();

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream(),
								"UTF-8"));

				StringBuilder sb = new StringBuilder();

				String line = null;
				// readLine strips line breaks, so the whole body is joined into a single line
				// before parsing.
				while ((line = buffer.readLine()) != null) {
					sb.append(line);
				}

				// strip the JSONP-style parentheses around the response
				if (sb.length() > 0 && sb.charAt(0) == '('
						&& sb.charAt(sb.length() - 1) == ')') {
					sb.deleteCharAt(0);
					// After the first deletion the length has shrunk, so the last index is
					// computed again here.
					sb.deleteCharAt(sb.length() - 1);
				}
				json = new JSONObject(sb.toString());

				if (json == null)
					return "OK";

				// getString throws if "err" is missing, so such a response ends in the
				// invalid-format branch.
				String err = json.getString("err");
				if (err != null && err.length() > 0) {
					return err;
				}

				JSONArray rows = json.getJSONArray("ret");
				pendentes = json.has("ret2") ? json.getJSONArray("ret2") : null;

				int nRows = rows.length();

				// The old rows are deleted only after a response has parsed without an error, so a
				// connection or server failure leaves the existing clients in place.
				db.clientesDeleteAll();

				for (int i = 0; i < nRows; i++) {
					JSONObject row = rows.getJSONObject(i);
					// The percentage uses integer division: with nRows 4, the first row shows
					// "Carregando registro 1 de 4 (25%)". nRows is at least 1 inside the loop.
					atualizaStatus(
							"Carregando registro " + (i + 1) + " de " + nRows
									+ " (" + ((i + 1) * 100 / nRows) + "%)", i,
							nRows);

					try {
						db.clientesInsert(
								Integer.parseInt(row.getString("id_cliente")),
								row.getString("clnome"));
					} catch (JSONException | NumberFormatException e) {
						// A row with missing fields or a non-numeric id is logged and skipped.
						Log.d(TAG, "inserindo dados", e);
					}
				}
				// Counts only the rows actually inserted, so skipped rows are not included in the
				// summary.
				nClientes = db.clientesGetRowCount();
			} catch (MalformedURLException e) {
				return "ERRO: " + e.toString();
			} catch (IOException e) {
				Log.d(TAG, "falha de E/S", e);
				return "ERRO: falha E/S - " + e;
			} catch (JSONException e) {
				Log.d(TAG, "falha de E/S", e);
				return "ERRO: formato inválido: " + e.getMessage();
			} finally {
				// Runs on every return path above, including the early error returns.
				db.close();
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null message dismisses the status dialog and unlocks the orientation. Any
				// exception here is swallowed so the toast still appears.
				atualizaStatus(null, 0, 0);
			} catch (Exception e) {
			}

			if (result != null) {
				Log.d(TAG, "result=" + result);
				if ("OK".equals(result)) {
					Toast.makeText(Config.this,
							"Clientes carregados com sucesso",
							Toast.LENGTH_SHORT).show();
					Preference carregaClientes = findPreference("carrega_clientes");
					carregaClientes.setSummary(mClientesSumario + " ("
							+ nClientes + " carregado)");
				} else {
					Toast.makeText(Config.this,
							"Falha carregando clientes - " + result,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Called from the background thread, so the work is posted to the UI thread. The first call
	 * creates the "status" fragment and locks the orientation, later calls with a message update
	 * it, and a null message dismisses it.
	 */
	private void atualizaStatus(final String msg, final int progress,
			final int max) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StatusDialogFragment f = (StatusDialogFragment) getFragmentManager()
						.findFragmentByTag("status");
				if (f != null) {
					if (msg != null) {
						f.setStatus(msg, progress, max);
					} else {
						f.dismiss();
						// Gives orientation control back to the sensor once the status dialog is
						// gone.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				} else {
					// lock the current orientation while the status dialog is shown
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

					// The new fragment receives its first status before it is shown.
					f = new StatusDialogFragment();
					f.setStatus(msg, progress, max);
					f.show(getFragmentManager(), "status");
					// Added now, so that the next call finds it instead of showing another.
					getFragmentManager().executePendingTransactions();
				}
			}
		});
	}

	/**
	 * Required by AceiteDialogListener; this screen takes no action on any of the three callbacks.
	 */
	@Override
	public void onAceiteDialogPositiveClick(DialogFragment dialog, String passwd) {
	}

	@Override
	public void onAceiteDialogNegativeClick(DialogFragment dialog, String passwd) {
	}

	@Override
	public void onAceiteDialogNeutralClick(DialogFragment dialog) {
	}
}
