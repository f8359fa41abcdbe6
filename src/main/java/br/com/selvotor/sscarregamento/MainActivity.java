/*
 * Lets a user pick a client from a spinner, start and stop a timed record for that client,
 * download the client list from a remote server, and upload pending records to it.
 * CarregaClientesRemotoTask replaces the local client table with the server's JSON list and then
 * calls carregaDados. CarregaDadosTask reads the clients and the running record in the background,
 * then swaps cursors, adapter, selection and button state on the UI thread. The button text
 * ("Iniciar" or "Parar") serves as the start/stop state read by salva, dialogObs and both task
 * callbacks. Static views and indexes are shared with PlaceholderFragment, whose view must exist
 * before any task touches them.
 */
package br.com.selvotor.sscarregamento;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements AceiteDialogFragment.AceiteDialogListener, ObsDialogFragment.ObsDialogListener {
	public static final String SENHA="CHANGE_ME";
	public static final String TAG="SSCarregamento";
	/**
	 * 300000 ms; onResume downloads clients again once at least this much time has passed since
	 * the last download.
	 */
	public static final int REFRESH=5*60*1000; // 5 min
	public static final int READ_TIMEOUT=30000; // 30 sec
	public static final int CONNECT_TIMEOUT=60000; // 60 sec

	/**
	 * Set in onCreate so the static fragment's spinner listener can reach the running activity.
	 */
	static MainActivity mainActivity;
	/**
	 * Number of spinner selection callbacks to ignore; set to 1 just before the programmatic
	 * setSelection so that this callback does not start another reload.
	 */
	static int carregandoClientes=0;
	static long mClienteCodigo;
	
	Db mDb;
	SharedPreferences mPrefs;
	
	/**
	 * Assigned by PlaceholderFragment.onCreateView and used by the activity and its task callbacks
	 * on the UI thread.
	 */
	static Spinner mSpinner;
	static TextView txtTempo;
	static Button btnSalvar;
	
	private Menu menu;
	
	/**
	 * Owned by the activity: replaced (old one closed) in CarregaDadosTask.onPostExecute and
	 * closed in onDestroy.
	 */
	Cursor mCursorClientes;
	Cursor mCursorCorrente;
	/**
	 * Spinner position saved across recreation and corrected in the background before it is
	 * applied to the spinner.
	 */
	static int mIdx = 0;
	
	Handler mHandler = new Handler();
	
	long ultCarregamentoMillis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainActivity=this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (savedInstanceState == null) {
			Fragment f=new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
			// Back-dating by REFRESH makes the first onResume see an elapsed time of at least
			// REFRESH and download clients at once.
			ultCarregamentoMillis=System.currentTimeMillis()-REFRESH;
		} else {
			mIdx = savedInstanceState.getInt("idx", 0);
			ultCarregamentoMillis=savedInstanceState.getLong("ultCarregamentoMillis",System.currentTimeMillis()-REFRESH);
		}
		mDb=new Db(this);
	}
	
	public static class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			
			btnSalvar = (Button)rootView.findViewById(R.id.button1);
			txtTempo = (TextView)rootView.findViewById(R.id.textView2); 
			
			mSpinner = (Spinner)rootView.findViewById(R.id.spinner1);
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					mIdx=position;
					Log.d(TAG,"onItemSelected");
					// A user selection reloads data; the single callback caused by setSelection in
					// onPostExecute is skipped, and the counter is brought back to 0.
					if (mainActivity!=null && carregandoClientes==0) mainActivity.carregaDados();
					if (carregandoClientes>0) --carregandoClientes;
				}


				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
			
			return rootView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu=menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.action_settings:
				dialogSenha();
				return true;
			case R.id.action_tx:
				new TransmiteLancamentosTask().execute();
				return true;
			case R.id.action_cl:
				new CarregaClientesRemotoTask().execute();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
		// Example: last download 6 minutes ago gives 360000 >= 300000, so a remote download runs;
		// after 2 minutes only local data is reloaded.
		if (System.currentTimeMillis()-ultCarregamentoMillis>=REFRESH) {
			new CarregaClientesRemotoTask().execute();
			ultCarregamentoMillis=System.currentTimeMillis();
		} else {
			carregaDados();
		}
	}

	@Override
	protected void onPause() { 
		super.onPause();
		// Stops the per-second refresh while paused; onResume restarts it indirectly through
		// carregaDados, which reposts it when a record is running.
		mHandler.removeCallbacks(periodicUpdate);
	}

	/**
	 * Each run reloads data; onPostExecute reposts it while a record is running, so the
	 * elapsed-time text updates about once a second.
	 */
	private Runnable periodicUpdate = new Runnable() {
		@Override
		public void run() {
			carregaDados();
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle bState)
	{
		// Reads the real spinner position, since mIdx may be stale after the user moves the
		// spinner.
		mIdx=mSpinner.getSelectedItemPosition();
		bState.putInt("idx", mIdx);
		bState.putLong("ultCarregamentoMillis", ultCarregamentoMillis);
		super.onSaveInstanceState(bState);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		if (mCursorClientes!=null) {
			mCursorClientes.close();
			mCursorClientes=null;
		}
		if (mCursorCorrente!=null) {
			mCursorCorrente.close();
			mCursorCorrente=null;
		}
		if (mDb!=null) {
			mDb.close();
			mDb=null;
		}
		super.onDestroy();
	}

	/**
	 * Network tasks call this before showing a progress dialog, so a rotation does not recreate
	 * the activity while the task runs; onPostExecute unlocks it.
	 */
	private void lockScreenOrientation() 
	{
		// Find out current orientation and lock it...
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void unlockScreenOrientation()
	{
		// SENSOR hands orientation back to the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * With "Iniciar" shown, starts a record for the selected client's codigo; otherwise ends the
	 * running record with the observation text. A returned rowId of -1 means the save failed. On
	 * success an upload is started, and in every case the screen is reloaded.
	 */
	public void salva(String obs) {
		if (mCursorClientes==null) {
			Toast.makeText(this, "Banco de dados sem clientes", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (btnSalvar.getText().toString().equals("Iniciar")) {
			// With an empty client list nothing is started, but the data is still reloaded below.
			if (mCursorClientes.getCount()>0) {
				mCursorClientes.moveToPosition(mSpinner.getSelectedItemPosition());
				int cliCod = mCursorClientes.getInt(mCursorClientes.getColumnIndex("codigo"));
				mDb.correnteSetInicio(cliCod);
			}
		} else {
			long rowId = mDb.correnteSetFim(obs);
			if (rowId==-1) {
				Toast.makeText(this, "Falha salvando dados", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Sucesso salvando dados (id "+rowId+")", Toast.LENGTH_LONG).show();
				new TransmiteLancamentosTask().execute();
			}
		}
		
		carregaDados();
	}
	
	public void carregaDados() {
		Log.d(TAG,"carregando dados...");
		new CarregaDadosTask().execute();
	}

	/**
	 * Reads the client list and the running record off the UI thread; cClientes and cCorrente are
	 * handed to onPostExecute, which takes them over.
	 */
	private class CarregaDadosTask extends AsyncTask<Void, Void, Cursor> {
		Cursor cClientes; 
		Cursor cCorrente;

		@Override
		protected void onPreExecute() {
			// Controls stay disabled until onPostExecute decides their state from the loaded data.
			mSpinner.setEnabled(false);
			if (btnSalvar.getText().equals("Iniciar")) {
				btnSalvar.setEnabled(false);
			}
		}

		@Override
		protected Cursor doInBackground(Void... args) {
			try {
				if (mDb!=null && mDb.getWritableDatabase().isOpen()) {
					cClientes = mDb.clientesGetRows();
					// Clamps the saved position: for example, mIdx 5 with 3 clients becomes 0, and
					// -1 (nothing selected) also becomes 0.
					if (cClientes!=null && mIdx>=cClientes.getCount()) mIdx=0;
					if (mIdx==-1) mIdx=0;
					
					int idCliente=-1;
					int idx=0;
					
					// moveToFirst then the relative move(mIdx) lands on row mIdx; for example,
					// mIdx 2 reads the third client's codigo.
					if (cClientes!=null && cClientes.moveToFirst() && cClientes.move(mIdx)) idCliente=cClientes.getInt(cClientes.getColumnIndex("codigo"));
					
					if (idCliente!=-1) {
						cCorrente = mDb.correnteGetRow();
						if (cCorrente!=null && cCorrente.moveToFirst())
						{
							int idClienteCorrente=cCorrente.getInt(cCorrente.getColumnIndex("cl_cod"));
						
							// When the running record belongs to another client, its position is
							// searched so the spinner shows that client. Example: codigos 10, 20,
							// 30 with cl_cod 30 give mIdx 2; if no codigo matches, mIdx stays -1.
							if (idCliente!=idClienteCorrente)
							{
								mIdx=-1;
								
								if (cClientes.moveToFirst())
								{
									do
									{
										int codigo=cClientes.getInt(cClientes.getColumnIndex("codigo"));
										
										if (codigo==idClienteCorrente)
										{
											mIdx=idx;
											break;
										}
										
										++idx;
									}
									while (cClientes.moveToNext());
								}
							}
						}
					}
					
					// cCorrente is handed over through the field. onPostExecute takes ownership of
					// both cursors, closing the previous ones it replaces.
					return cClientes;
				}
			} catch (Exception e) {
				Log.d(TAG,"CarregandoDados",e);
			}
			// Returned when the database is closed or reading fails; onPostExecute then changes
			// nothing.
			return null;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			Log.d(TAG,"onPostExecute");
			if (cursor!=null) {
				if (mCursorClientes!=null) {
					mCursorClientes.close();
					mCursorClientes=null;
				}
				
				mCursorClientes=cursor;
								
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(MainActivity.this,
						android.R.layout.simple_list_item_1,       
						mCursorClientes,                              
						new String[] { "nome" },              
						new int[] { android.R.id.text1 }, 0);         
				
				adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
				mSpinner.setAdapter(adapter);
				carregandoClientes=1; // para o setSelection() abaixo ignorar o chamado ao onItemSelected... 
				mSpinner.setSelection(mIdx);
				
				if (mCursorCorrente!=null) {
					mCursorCorrente.close();
					mCursorCorrente=null;
				}
				
				mCursorCorrente = cCorrente;
				
				mSpinner.setEnabled(true);
				btnSalvar.setEnabled(mCursorClientes!=null && mCursorClientes.getCount()>0);
				
				if (mCursorCorrente!=null && mCursorCorrente.moveToFirst()) {
					// Column index 3 of the running record is treated as a number of seconds and
					// formatted by dhms.
					txtTempo.setText(dhms(mCursorCorrente.getInt(3)));
					// While a record runs, the spinner is locked so the client cannot be changed
					// until it is stopped.
					mSpinner.setEnabled(false);
					if (btnSalvar.getText().equals("Iniciar")) {
						btnSalvar.setText("Parar");
						btnSalvar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);
					}

					mHandler.removeCallbacks(periodicUpdate);
					// The delay aligns the next tick to a whole second of elapsedRealtime: at
					// 12345 ms the remainder is 345, so it fires after 655 ms.
					mHandler.postDelayed(periodicUpdate,1000 - SystemClock.elapsedRealtime()%1000);
				} else {
					// No running record: the button returns to its start state.
					if (btnSalvar.getText().equals("Parar")) {
						mSpinner.setEnabled(true);
						btnSalvar.setText("Iniciar");
						btnSalvar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play,0,0,0);
					}
				}
				
				if (menu!=null) {
					MenuItem mi=menu.findItem(R.id.action_tx);
					// The upload action is shown only while there are pending records in the local
					// table.
					mi.setVisible(mDb.lancamentoGetRowCount()>0);
				}
			}
		}
	}
	
	/**
	 * Downloads the client list and replaces the local client table, showing a non-cancelable
	 * progress dialog; the result string is "OK" or an error text.
	 */
	private class CarregaClientesRemotoTask extends AsyncTask<Void, Void, String> {
		int nClientes=0;
		ProgressDialog progressDialog;
		JSONObject json;
		
		@Override
		protected void onPreExecute() {
			lockScreenOrientation();
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Carregando clientes");
			progressDialog.setMessage("Conectando no servidor S.I.G.");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			// Uses its own Db instance, which is closed in finally together with the connection on
			// every return path.
			Db db=new Db(MainActivity.this);
			HttpURLConnection conn = null;
			StringBuilder sb;
			BufferedReader br;
			try
			{
				String url_sig=mPrefs.getString("sig_url", "").trim();
				if (url_sig.length()==0) {
					return "ERRO: Endereço do SIG não informado.";
				} else {
					// A base URL without a trailing slash gets one, so the script name is appended
					// as a path segment.
					if (!url_sig.endsWith("/")) url_sig+="/";
					// The "ugb" preference is sent as id_dep; an unset preference sends an empty
					// value.
					final URL url = new URL(url_sig+"ugb_info.php?acao=carregamento_clientes&id_dep="+mPrefs.getString("ugb",""));
					Log.d(TAG,url.toString());
					
					conn=(HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.connect();
						
					br=new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					String line;
					sb=new StringBuilder();
					while ((line=br.readLine())!=null) {
						sb.append(line);
					}
					
					// resposta pode vir entre parênteses
					if (sb.length()>0 && sb.charAt(0)=='(' && sb.charAt(sb.length()-1)==')')
					{
						sb.deleteCharAt(0);
						sb.deleteCharAt(sb.length()-1);
					}
					
					json = new JSONObject(sb.toString());
					
					if (json!=null) {
						// getString throws JSONException when "err" is missing, which is reported
						// as an invalid format; a non-empty err is returned and shown in the
						// failure toast.
						final String err=json.getString("err");
						if (err!=null && err.length()>0) return err;
						else {
							JSONArray jArr=json.getJSONArray("ret");
							
							final int l=jArr.length();

							// All existing clients are deleted first, so the table holds only rows
							// inserted from this response.
							db.clientesDeleteAll();
							// A final array lets the UI Runnable read the index and total.
							// Example: i=4 and l=20 show "Carregando registro 5 de 20 (25%)".
							final int progress[]=new int[2];
							progress[1]=l;
							for (int i=0;i<l;++i) {
								final JSONObject j1=jArr.getJSONObject(i);
								progress[0]=i;
								
								MainActivity.this.runOnUiThread(new Runnable(){ 
									@Override
									public void run(){
										progressDialog.setMessage("Carregando registro "+
												(progress[0]+1)+" de "+
												progress[1]+" ("+
												(progress[0]+1)*100/progress[1]+"%)");
									}
								});
								
								// An entry with a missing field or a non-numeric id_cliente is
								// logged and skipped; the loop goes on with the next one.
								try {
									db.clientesInsert(
											Integer.parseInt(j1.getString("id_cliente")),
											j1.getString("clnome")
										);
								} catch(JSONException | NumberFormatException e) {
									Log.d(TAG,"inserindo dados",e);
								}
							}
							nClientes=db.clientesGetRowCount();
						}
					}
				
					return "OK";
				}
			} catch (MalformedURLException e) {
				return "ERRO: "+e.toString();
			} catch (IOException e) {
				Log.d(TAG,"falha de E/S",e);
				return "ERRO: Problema na comunicação com servidor, checar rede";
			} catch (JSONException e) {
				Log.d(TAG,"falha de E/S",e);
				return "ERRO: formato inválido: "+e.getMessage();
			} finally {
				db.close();
				if (conn!=null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismiss failures are ignored so the orientation unlock and reload below still
				// run.
				progressDialog.dismiss();
			}
			catch(Exception e) { }
			unlockScreenOrientation();
			if (result!=null) {
				Log.d(TAG,"result="+result);
				if ("OK".equals(result)) {
					Toast.makeText(MainActivity.this, "Clientes carregados com sucesso", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this, "Falha carregando clientes - "+result, Toast.LENGTH_LONG).show();
				}
				// Reloads after both success and failure so the spinner reflects whatever the
				// table now holds.
				carregaDados();
			}
		}
	}
	
	/**
	 * Uploads pending records as a JSON array and deletes them locally only after the server
	 * replies with an empty err.
	 */
	private class TransmiteLancamentosTask extends AsyncTask<Void, Void, String> {
		int nRowsUpdated=0;
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			lockScreenOrientation();
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Registros Pendentes");
			progressDialog.setMessage("Conectando no servidor S.I.G.");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... args) {
			Db db;
			int nRows=0;
			HttpURLConnection conn = null;
			StringBuilder sb;
			BufferedReader br;

			db=new Db(MainActivity.this);
			// The transaction opened here is always ended in finally; the deletion below is
			// committed only if setTransactionSuccessful is reached, so any early return or
			// exception rolls it back.
			db.getWritableDatabase().beginTransaction();
			try
			{
				final String url_sig=mPrefs.getString("sig_url", "").trim();
				if (url_sig.length()==0) {
					return "ERRO: Endereço do SIG não informado.";
				} else {
					final URL url = new URL(url_sig+
							(!url_sig.endsWith("/")?
									"/":"")
									+"ugb_info.php?acao=carregamento_salva&id_dep="+mPrefs.getString("ugb",""));
					Log.d(TAG,url.toString());
					// Pending records come back as JSON objects, each carrying its local _id used
					// for deletion afterwards.
					JSONArray jArr=db.lancamentoGetJSONArray();

					nRows=jArr==null?0:jArr.length();

					if (nRows>0)
					{
						byte[] outputBytes = jArr.toString().getBytes("utf-8");

						conn=(HttpURLConnection)url.openConnection();
						conn.setConnectTimeout(CONNECT_TIMEOUT);
						conn.setReadTimeout(READ_TIMEOUT);
						conn.setDoOutput(true);
						// The body length is fixed to the UTF-8 byte count, so the request is
						// streamed without chunking.
						conn.setFixedLengthStreamingMode(outputBytes.length);
						conn.connect();

						MainActivity.this.runOnUiThread(new Runnable(){ 
							@Override
							public void run(){
								progressDialog.setMessage("Enviando dados...");
							}
						});
						
						final OutputStream os=conn.getOutputStream();
						os.write(outputBytes);

						br=new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

						String line;
						sb=new StringBuilder();
						while ((line=br.readLine())!=null) {
							sb.append(line);
						}
						
						// resposta pode vir entre parênteses
						if (sb.length()>0 && sb.charAt(0)=='(' && sb.charAt(sb.length()-1)==')')
						{
							sb.deleteCharAt(0);
							sb.deleteCharAt(sb.length()-1);
						}
						
						final JSONObject json = new JSONObject(sb.toString());

						final String err=json.getString("err");
						// An empty err means the server accepted the batch. The _ids are joined in
						// reverse order, for example 7, 8, 9 become "9,8,7", and those rows are
						// deleted; nRowsUpdated is the deleted count.
						if (err.length()==0) {
							sb=new StringBuilder();
							for (int i=jArr.length()-1;i>=0;--i)
							{
								if (sb.length()>0) sb.append(",");
								final JSONObject j1=jArr.getJSONObject(i);
								sb.append(j1.getInt("_id"));
							}
							
							// Só tem algo para deletar se tem algo para enviar...
							if (sb.length()>0) {
								nRowsUpdated=db.getWritableDatabase().delete(
										"lancamentos",
										"_id IN ("+sb.toString()+")", null);
							}
							
							db.getWritableDatabase().setTransactionSuccessful();
						}
						else return err;
					}
					else return "sem registros";
				}
			} catch (MalformedURLException e) {
				return "ERRO: "+e.toString();
			} catch (IOException e) {
				Log.d(TAG,"falha de E/S",e);
				return "ERRO: Problema na comunicação com servidor, checar rede";
			} catch (JSONException e) {
				return "ERRO: formato inválido";
			} finally {
				db.getWritableDatabase().endTransaction();
				db.close();
				if (conn!=null) {
					conn.disconnect();
				}
			}
			// Reached only through the accepted branch, because every other branch returns
			// earlier.
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
			}
			catch(Exception e) { }
			unlockScreenOrientation();
			if (result!=null)
			{
				Log.d(TAG,"result="+result);
				if ("OK".equals(result)) {
					// The reload after success refreshes the upload action's visibility from the
					// new pending count.
					Toast.makeText(MainActivity.this, nRowsUpdated+" lançamentos enviado com sucesso", Toast.LENGTH_SHORT).show();
					carregaDados();
				} else {
					Toast.makeText(MainActivity.this, "Falha enviando lançamentos - "+result, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Opens the password dialog; the answer arrives in onAceiteDialogPositiveClick.
	 */
	public void dialogSenha() {
		AceiteDialogFragment df = new AceiteDialogFragment();
		df.setTitle("Acesso Restrito");
		df.setHint("Entre com a senha");
		df.setPositiveButton("OK");
		df.setNegativeButton("Cancelar");
		df.show(getFragmentManager(),"senha");
	}
	
	@Override
	public void onAceiteDialogPositiveClick(DialogFragment df, String input) {
		// Blank or non-matching input reopens the dialog; only input equal to SENHA opens the
		// Config activity.
		if (input.length()==0)
		{
			Toast.makeText(this, "Senha em branco!!!", Toast.LENGTH_SHORT).show();
			dialogSenha();
		}
		else if (!SENHA.equals(input)) {
			Toast.makeText(this, "Senha inválida", Toast.LENGTH_SHORT).show();
			dialogSenha();
		} else {
			Intent i = new Intent(this, Config.class);
			startActivity(i);
		}
	}

	@Override
	public void onAceiteDialogNegativeClick(DialogFragment df, String input) {
	}

	@Override
	public void onAceiteDialogNeutralClick(DialogFragment df) {
	}

	/**
	 * While a record runs ("Parar"), asks for an observation first, and its positive click calls
	 * salva with the text; otherwise a record is started directly with a null observation.
	 */
	public void dialogObs(View v) {
		if (btnSalvar.getText().toString().equals("Parar")) {
			ObsDialogFragment df = new ObsDialogFragment();
			df.setPositiveButton("Salvar");
			df.setNegativeButton("Cancelar");
			df.show(getFragmentManager(), "obs");
		} else {
			salva(null);
		}
	}

	@Override
	public void onObsDialogPositiveClick(DialogFragment df, String input) {
		salva(input);
	}

	@Override
	public void onObsDialogNegativeClick(DialogFragment df, String input) {
	}

	@Override
	public void onObsDialogNeutralClick(DialogFragment df) {
	}
	
	/**
	 * Splits seconds into days, hours, minutes and seconds. Example: 90061 gives 1 day, remainder
	 * 3661, 1 hour, remainder 61, 1 minute and 1 second, so "01d01h01m01s"; under a day the day
	 * part is omitted, so 3725 gives "01h02m05s".
	 */
	public static String dhms(int s) {
		final int d=s/(24*3600); s=s%(24*3600);
		final int h=s/3600; s=s%3600;
		final int m=s/60; s=s%60;
		if (d>0)
			return String.format("%02dd%02dh%02dm%02ds",d,h,m,s);
		else
			return String.format("%02dh%02dm%02ds",h,m,s);
	}
}
