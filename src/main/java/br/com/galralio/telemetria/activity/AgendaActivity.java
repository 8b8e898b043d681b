/*
 * Shows the stored user's scheduled classes in a list and opens the class configurator for the one
 * tapped. onCreate reads the saved user name and, if one is present, starts an AgendaTask bound to
 * this activity. The public methods then show a fetched list, an empty-agenda notice or an error.
 * Classes with non-blank content ask for confirmation before navigating.
 */
package br.com.galralio.telemetria.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.adapter.AgendaAdapter;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.task.AgendaTask;
import br.com.galralio.telemetria.util.Global;

import java.util.List;

public class AgendaActivity extends BaseActivity {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_agenda);
		Global.Log(getApplicationContext(), "AgendaActivity - Abrindo tela!");
		listView = findViewById(R.id.listview_agenda);


		// With no saved USUARIO the fetch is skipped entirely and the empty-agenda dialog appears,
		// which closes the screen.
		SharedPreferences sharedPreferences = getSharedPreferences("TELEMETRIA_PREFERENCES", MODE_PRIVATE);
		String usuario = sharedPreferences.getString("USUARIO", null);

		if (usuario != null) {
			AgendaTask agendaTask = new AgendaTask(this, usuario);
			agendaTask.execute();
		} else {
			this.semAulasParaExibir();
		}
	}

	public void recebeAulasAgendadas(List<Aula> aulasAgendadas) {
		AgendaAdapter agendaAdapter = new AgendaAdapter(aulasAgendadas, this);
		listView.setAdapter(agendaAdapter);

		// The listener captures aulasAgendadas, so position indexes the same list the adapter was
		// built from. The chosen Aula travels to ConfiguradorAulaActivity under the extra key
		// aula.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Aula aula = aulasAgendadas.get(position);

			Intent intent = new Intent(this, ConfiguradorAulaActivity.class);
			intent.putExtra("aula", aula);

			// Blank or whitespace-only content counts as none, so that class opens without a
			// dialog. Cancelling the dialog leaves the user on the agenda.
			if (aula.getConteudo() != null && !aula.getConteudo().trim().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Conteúdo da Aula");
				builder.setMessage(aula.getConteudo());
				builder.setPositiveButton("Ir para aula", (dialog, which) -> {
					Global.Log(getApplicationContext(), "AgendaActivity - Aula " + aula.getIdRemoto().toString() + " selecionada!");
					startActivity(intent);
				});
				builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss());

				builder.show();
			} else {
				Global.Log(getApplicationContext(), "AgendaActivity - Aula " + aula.getIdRemoto().toString() + " selecionada!");
				startActivity(intent);
			}
		});

	}

	public void semAulasParaExibir() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Não há agendamento para hoje.");
		// Both notice dialogs finish the activity on OK, so the user returns to the previous
		// screen instead of staying on an empty list.
		builder.setNegativeButton("OK", (dialog, which) -> finish());
		builder.create();
		builder.show();
	}

	public void RecuperarAulasErro(String erro) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Erro ao recuperar aulas. " + erro);
		builder.setNegativeButton("OK", (dialog, which) -> finish());
		builder.create();
		builder.show();
	}
}
