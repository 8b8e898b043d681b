/*
 * Lets a user review and save app settings, and send the local database as a report. onCreate
 * loads the stored values into the form through preencheConfigs; the save button runs valida,
 * writes the fields to the TELEMETRIA_PREFERENCES store and closes the screen. enviaRelatorio
 * exports the database, records its path and file name in oExportBD and starts an
 * ExportaBDParaS3Task. RetornoExportacaoRelatorio then starts EnviaRelatorioTask to post the
 * file's URL, and that task's result comes back through RetornoWSRelatorio as a toast. Every task
 * started is kept in tasks so that onDestroy can cancel it.
 */
package br.com.galralio.telemetria.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.modelo.ExportaBD;
import br.com.galralio.telemetria.task.ExportaBDParaS3Task;
import br.com.galralio.telemetria.util.Global;
import br.com.galralio.telemetria.util.IdentificadorUtil;
import br.com.galralio.telemetria.web.WebClient;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParametrosActivty extends BaseActivity{

	private EditText editTextWS;
	private EditText editTextIntervaloFotos;
	private EnviaRelatorioTask mEnviaRelTask;
	/**
	 * Holds every task that enviaRelatorio and RetornoExportacaoRelatorio start, so onDestroy can
	 * cancel them; entries are only ever added.
	 */
	private List<AsyncTask> tasks = new ArrayList<>();

	/**
	 * enviaRelatorio fills in its path and name, and RetornoExportacaoRelatorio reads its URL, so
	 * it must be set before that callback runs.
	 */
	public ExportaBD oExportBD;
	private CheckBox chkFakeGPS;
	private Button btnForceCrash;
	private EditText edtTempoAula;
	private ArrayAdapter<String> rotateAdapter;
	private ExportaBDParaS3Task s3Task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parametros_activty);
		Global.Log(getApplicationContext(),"ParametrosActivity - Abrindo tela!");
		editTextWS = findViewById(R.id.endereco_ws);
		editTextIntervaloFotos = findViewById(R.id.intervalo_fotos);
		chkFakeGPS = findViewById(R.id.chkFakeGPS);
		btnForceCrash = findViewById(R.id.forceCrash);
		edtTempoAula = findViewById(R.id.tempo_aula);

		Button configurar = findViewById(R.id.configurar_parametros);

		rotateAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item, Global.ITEMSROTACAO);

		// Runs only after every field has been looked up, since it writes into those views.
		preencheConfigs();

		configurar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// valida checks the fields only for ADM_GERAL users; other users save whatever the
				// form holds, including values that preencheConfigs loaded into fields that
				// onResume hides.
				if(valida()){
					SharedPreferences.Editor editor = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE).edit();
					editor.putString("WS", editTextWS.getText().toString());
					editor.putString("TEMPO_AULA", edtTempoAula.getText().toString());
					if(chkFakeGPS.isChecked()) {
						editor.putString("FAKE_GPS", "true");
					}else{
						editor.putString("FAKE_GPS", "false");
					}
					// INTERVALO is stored in milliseconds, while the field shows minutes. For
					// example, 10 minutes is saved as 600000, and preencheConfigs divides it back
					// by 60000. A blank field, as preencheConfigs leaves a stored 0, keeps the
					// stored value.
					if (!editTextIntervaloFotos.getText().toString().trim().isEmpty()) {
						editor.putInt("INTERVALO", (Integer.valueOf(editTextIntervaloFotos.getText().toString()) * 60 * 1000));
					}
					// commit writes synchronously before finish closes the screen, so the next
					// reader of TELEMETRIA_PREFERENCES sees the new values.
					editor.commit();
					Global.Log(getApplicationContext(),"ParametrosActivity - Gravando parametros!");
					finish();

				}

			}
		});

	}

	/**
	 * Copies the stored settings into the form, with defaults for missing keys: TEMPO_AULA 50,
	 * FAKE_GPS checked, INTERVALO 600000 ms. A missing WS leaves that field as the layout set it.
	 */
	private void preencheConfigs(){
		SharedPreferences sp = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
		String ws = sp.getString("WS", null);
		if(ws != null){
			editTextWS.setText(ws);
		}
		String tempoAula = sp.getString("TEMPO_AULA", "50");
		edtTempoAula.setText(tempoAula);

		String fakeGPS = sp.getString("FAKE_GPS", "true");

		if(fakeGPS.equalsIgnoreCase("true")){
			chkFakeGPS.setChecked(true);
		}else{
			chkFakeGPS.setChecked(false);
		}
		// Stored milliseconds become whole minutes by integer division: 600000 shows 10, and 90000
		// shows 1.
		int intervalo = sp.getInt("INTERVALO", 10 * 60 * 1000);
		if(intervalo != 0){
			editTextIntervaloFotos.setText(intervalo / (60 * 1000) + "");
		}
	}

	/**
	 * Returns true without checking anything unless ADM_GERAL is set. For that user the checks run
	 * in the order WS, interval, lesson time, and the first failure stops the chain, so only that
	 * field gets an error mark.
	 */
	private boolean valida(){
		SharedPreferences sp = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
		if (sp.getBoolean("ADM_GERAL", false)) {
			if(validaWS()){
				if(validaIntervalo()){
					return validaTempoAula();
				}
			}
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Throws on purpose to raise an unhandled exception from the settings screen; its public void
	 * (View) shape is the one a layout onClick attribute calls.
	 */
	public void forceCrash(View v) {
		throw new RuntimeException("Erro executado através da tela de Parâmetros!");
	}



	/**
	 * Exports the database through AulaDAO and hands the result to ExportaBDParaS3Task. An empty
	 * path from exportDB is turned into an exception. Any exception here ends in a log entry and a
	 * long toast with its message, and no task is started.
	 */
	public void enviaRelatorio(View v) {

		try {
			Global.Log(this,"ParametrosActivity - Enviando relatório.");

			AulaDAO dao = AulaDAO.getInstance(getApplicationContext());
			String novoPathBD = dao.exportDB();

			if (novoPathBD.equals("")) {
				throw new Exception("Erro ao exportar BD.");
			}

			// Salvando o path do novo BD em um atributo para usar a
			// posteriori.
			this.oExportBD = new ExportaBD();
			this.oExportBD.setBDPath(novoPathBD);

			// Aqui iremos obter o nome do arquivo do path
			File fileBD = new File(novoPathBD);
			// Keeps only the last path segment; for example, a path ending in /dados/bd.db gives
			// the name bd.db.
			this.oExportBD.setBDName(fileBD.getName());

			// Inicia o envio do arquivo do BD para o S3
			this.s3Task = new ExportaBDParaS3Task(this, this.oExportBD);
			// The task is registered before execute, so onDestroy can cancel it even while it is
			// running.
			tasks.add(this.s3Task);
			this.s3Task.execute();
		}
		catch (Exception e){
			Global.Log(getApplicationContext(),"ParametrosActivity - Erro ao enviar relatório. " + e.getMessage());
			Toast.makeText(getApplicationContext(), "Erro ao enviar relatório. " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}

	public void configRotacoes(View v){
		Intent intent = new Intent(ParametrosActivty.this, ConfigRotacoesActivity.class);
		// If ConfigRotacoesActivity is already in the task, the activities above it are closed
		// instead of a second copy being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Accepts only whole minutes from 1 to 59: "10" passes, while "60" or "0" marks the field with
	 * an error. An empty field fails without an error mark.
	 */
	private boolean validaIntervalo() {
		if (editTextIntervaloFotos.getText().toString().trim().isEmpty())
            return false;
		
		Integer intervalo = new Integer(editTextIntervaloFotos.getText().toString());
		
		if(intervalo > 0 && intervalo < 60)
			return true;
		editTextIntervaloFotos.setError("O intervalo deve ser entre 1 a 59 minutos");
		return false;
	}

	/**
	 * Follows the same pattern as validaIntervalo for the lesson length; the test accepts values
	 * from 1 to 359.
	 */
	private boolean validaTempoAula() {
		if (edtTempoAula.getText().toString().trim().isEmpty())
			return false;

		Integer tempoAula = new Integer(edtTempoAula.getText().toString());

		if(tempoAula > 0 && tempoAula < 360)
			return true;
		edtTempoAula.setError("O tempo de aula deve ser entre 1 e 360 minutos");
		return false;
	}

	/**
	 * A value passes only if java.net.URL parses it and it then converts to a URI; text with no
	 * scheme, such as host/ws, already fails in the URL constructor.
	 */
	private boolean validaWS() {
		
		if (editTextWS.getText().toString().trim().isEmpty()){
            return false;
		} else {
			String ws = editTextWS.getText().toString();
			
			try {
				new URL(ws).toURI();		
				return true;
			} catch (MalformedURLException e) {
				editTextWS.setError("URL inválida");
				return false;
			} catch (URISyntaxException e) {
				editTextWS.setError("URL inválida");
				return false;
			}			
		}
	}

	/**
	 * Only a result of "1" starts EnviaRelatorioTask; any other value does nothing. The method
	 * reads oExportBD, so enviaRelatorio must have run first. An exception here ends in a log
	 * entry and a toast.
	 */
	public void RetornoExportacaoRelatorio(String retorno) {

		try{
			// Se a exportação foi bem sucedida, notifica o WS sobre o relatório enviado
			if (retorno.equals("1")){
				Global.Log(this,"ParametrosActivity - Notificando envio do BD ao WS. ");
				this.mEnviaRelTask = new EnviaRelatorioTask(this, this.oExportBD.getUrl());
				tasks.add(this.mEnviaRelTask);
				this.mEnviaRelTask.execute((Void) null);
			}
		}
		catch (Exception e){
			Global.Log(this,"ParametrosActivity - Erro ao notificar envio do relatório. " + e.getMessage());
			Toast.makeText(this, "Erro ao enviar relatório. "+ e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Turns the "1" or "0" passed by EnviaRelatorioTask.onPostExecute into a success or error
	 * toast.
	 */
	public void RetornoWSRelatorio(String retorno) {
		
		if (retorno.equals("1")){
			Toast.makeText(this, "Relatório enviado com sucesso. ", Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(this, "Erro ao enviar relatório. ", Toast.LENGTH_LONG).show();
		}
	
	}

	/**
	 * Posts the report's URL to the web service in the background, then reports the outcome on the
	 * UI thread through RetornoWSRelatorio.
	 */
	public class EnviaRelatorioTask extends AsyncTask<Void, Void, Boolean> {
		private final ParametrosActivty context;
		private final String urlBD;

		EnviaRelatorioTask(ParametrosActivty context, String urlBD) {
			this.context = context;
			this.urlBD = urlBD;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				Global.Log(this.context,"ParametrosActivity - Notificando envio do BD ao WS. ");

				WebClient mClient = new WebClient(context);
				JSONObject request = new JSONObject();
				// The request carries cod_cfc, the device IMEI, the stored USUARIO and the file
				// URL, and it is posted under the name receberrelatorio.
				request.put("cod_cfc", Global.COD_CFC);
				request.put("imei", IdentificadorUtil.getIMEI(context));
				request.put("usuario", context.getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE).getString("USUARIO", null));
				request.put("url", this.urlBD);

				String response = mClient.post(request.toString(), "receberrelatorio");

				JSONObject resp = new JSONObject(response);

				// Only a ret of exactly "1" counts as success; any other value, an unparsable
				// response or a missing ret key ends in false.
				String ret = resp.getString("ret");


				if(ret.equals("1")){
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				Global.Log(this.context, "ParametrosActivity - Erro ao notificar envio do relatório. " + e.getMessage());
				// Sem resposta do servidor o relatório não foi recebido.
				return false;
			}

		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if(success){
				Global.Log(this.context,"ParametrosActivity - Relatorio enviado ao WS. ");
				this.context.RetornoWSRelatorio("1");
			}
			else{
				Global.Log(this.context,"ParametrosActivity - Erro no Relatorio enviado ao WS. ");
				this.context.RetornoWSRelatorio("0");
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
		boolean admGeral = sp.getBoolean("ADM_GERAL", false);

		// Debug builds always show the admin fields and the crash button. Release builds hide them
		// from users without ADM_GERAL and otherwise leave them as the layout set them.
		if(Global.isDebugBuild()){
			editTextWS.setVisibility(View.VISIBLE);
			editTextIntervaloFotos.setVisibility(View.VISIBLE);
			edtTempoAula.setVisibility(View.VISIBLE);
			chkFakeGPS.setVisibility(View.VISIBLE);
			btnForceCrash.setVisibility(View.VISIBLE);
		}else {
			if (!admGeral) {
				editTextWS.setVisibility(View.GONE);
				editTextIntervaloFotos.setVisibility(View.GONE);
				edtTempoAula.setVisibility(View.GONE);
				chkFakeGPS.setVisibility(View.GONE);
				btnForceCrash.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) allows a running task to be interrupted; a cancelled AsyncTask skips
		// onPostExecute, so no result callback reaches this destroyed activity.
		for (AsyncTask task:tasks) {
			task.cancel(true);
		}
	}
}
