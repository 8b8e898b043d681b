/*
 * Main menu screen: its buttons open the agenda, history and settings screens, and the exit button
 * or the back key closes the app. onCreate wires the buttons to this activity's onClick and starts
 * the AWS mobile client. onStart looks up, through AulaDAO, a lesson to recover for the user named
 * in the usuario extra. onResume, which runs after onStart, offers to continue that lesson in
 * TrajetoActivity. onStop clears the flag, so the dialog appears again only if a later onStart
 * finds a lesson.
 */
package br.com.galralio.telemetria.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.util.Global;

import com.amazonaws.mobile.client.AWSMobileClient;

public class PrincipalActivity extends BaseActivity implements View.OnClickListener {


	/**
	 * Set together in onStart: haAulaRecuperada is true only when aulaRecuperada was found.
	 */
	private Aula aulaRecuperada;
	private boolean haAulaRecuperada;

	private Button botaoAgenda;

	private Button botaoHistorico;

	private Button botaoParametros;

	private Button botaoSair;

	private TextView txtCFC;

	private TextView txtHoraServidor;

	private TextView txtNomeInstrutor;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);
		
		botaoAgenda = findViewById(R.id.button_agenda);
		
		botaoHistorico = findViewById(R.id.button_historico);
		
		botaoParametros = findViewById(R.id.button_params);
		
		botaoSair = findViewById(R.id.button_sair);

		txtCFC = findViewById(R.id.nome_cfc);

		txtHoraServidor = findViewById(R.id.hora_servidor);

		txtNomeInstrutor = findViewById(R.id.nome_instrutor);

		txtHoraServidor.setText(" ");
		
		botaoAgenda.setOnClickListener(this);
		
		botaoHistorico.setOnClickListener(this);
		
		botaoParametros.setOnClickListener(this);
		
		botaoSair.setOnClickListener(this);

		configuraAWS();

		Global.Log(this.getApplicationContext(),"PrincipalActivity - Abrindo tela!");


	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		String usuario = (String)intent.getSerializableExtra("usuario");
		// Without the usuario extra no lookup runs, and the flag stays false, since it starts
		// false and onStop resets it.
		if(usuario!=null){
			AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
			this.aulaRecuperada = aulaDAO.haAulaNaoFinalizadaNosUltimos10minutosParaUsuario(usuario);
			haAulaRecuperada = this.aulaRecuperada != null;


		}

	}

	private void iniciaTrajetoComAulaRecuperada(Aula aulaRecuperada){
		Intent intent = new Intent(PrincipalActivity.this, TrajetoActivity.class);
		intent.putExtra("aulaRecuperada",aulaRecuperada);
		startActivity(intent);

	}

	private void configuraAWS() {
		AWSMobileClient.getInstance().initialize(this).execute();
	}

	// Finaliza a aplicação encerrando a JVM
	private void Sair(){
		// finishAffinity closes this activity and those below it in the same task, then
		// System.exit ends the process.
		finishAffinity();
		System.exit(0);
	}
	
	@Override
	public void onClick(View v) {
		Class<?> proximaActivity = null;
		// Each screen button maps to an activity class; when the class is left null, nothing is
		// opened.
		switch(v.getId()){
			case R.id.button_agenda:
				proximaActivity = AgendaActivity.class;
				break;
			case R.id.button_historico:
				proximaActivity = HistoricoActivity.class;
				break;
			case R.id.button_params:
				proximaActivity = ParametrosActivty.class;
				break;
            case R.id.button_sair:
                Sair();
            default:
                proximaActivity = null;
                break;
		}

		if (proximaActivity != null) {
			Intent intent = new Intent(PrincipalActivity.this, proximaActivity);
			// The opened screen is finished as soon as the user leaves it, so it is not kept to
			// return to.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
		// The settings button shows only when ADM is true; this key is separate from the ADM_GERAL
		// key that the settings screen reads.
		if(!sp.getBoolean("ADM", false)){
			botaoParametros.setVisibility(View.GONE);
		}

		txtCFC.setText("CFC: "+ Global.CFC);
		txtNomeInstrutor.setText("Instrutor: "+ Global.INSTRUTOR);


		// Runs after onStart in each start cycle, so the flag already reflects the latest lookup.
		if(haAulaRecuperada){
			this.exibeDialogSobreAulaRecuperada();
		}
	}

	private void exibeDialogSobreAulaRecuperada() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("ATENÇÃO! Foi detectado uma aula não finalizada corretamente deseja seguir com ela?");

		builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				iniciaTrajetoComAulaRecuperada(aulaRecuperada);
				dialog.cancel();
			}
		});

		builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create();

		builder.show();

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always exits the whole app through Sair instead of returning to an earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.Sair();
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Resetting the flag here makes a return from another screen repeat the onStart lookup
		// instead of reusing the old result.
		haAulaRecuperada = false;

	}
}
