/*
 * Lists finished classes from the local database, each with a checkbox, and offers two toolbar
 * actions: upload the checked classes not yet sent, or delete the checked classes already sent.
 * Each action first asks for confirmation in a dialog. Uploads then go to one EnviaAulaTask per
 * class, while deletion goes to a single DeletaAulaTask. The callbacks reload the list from
 * AulaDAO and install a fresh adapter. Check state lives on the Aula objects themselves: the
 * adapter's checkbox toggles it and the selection methods read it.
 */
package br.com.galralio.telemetria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.task.DeletaAulaTask;
import br.com.galralio.telemetria.task.EnviaAulaTask;
import br.com.galralio.telemetria.util.Global;

import java.util.ArrayList;
import java.util.List;

public class HistoricoActivity extends BaseActivity {
	
	private ItemsListAdapter listaAdapter;
	
	private List<Aula> aulas;
	
	private ListView listView;

	/**
	 * countTotalAulasEnviadas holds the size of the last selected upload batch and
	 * countAulasEnviadas the successes counted so far. Together they decide when the single
	 * success toast appears.
	 */
	private int countTotalAulasEnviadas = 0;
	private int countAulasEnviadas = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_lista_historico);
		Global.Log(getApplicationContext(), "HistoricoActivity - Abrindo tela!");
		listView = findViewById(R.id.listView_historico);
		AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
		aulas = aulaDAO.getListaAulasFinalizadas();
		listaAdapter = new ItemsListAdapter(this, aulas);
		listView.setAdapter(listaAdapter);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// Sincronizar dados
		MenuItem sync = menu.add("Sincronizar");
		sync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sync.setIcon(android.R.drawable.ic_menu_upload);
		
		sync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// The selection is taken at click time and held in a final list, so the
				// confirmation dialog and the upload use the same snapshot even if boxes change
				// while the dialog is open.
				final List<Aula> aulasSelecionadas = getAulasSelecionadasParaEnvio();

				if (aulasSelecionadas.size() > 0) {

					Global.Log(getApplicationContext(), "HistoricoActivity - Selecionada(s) " + aulasSelecionadas.size() + " para envio!");
					countTotalAulasEnviadas = aulasSelecionadas.size();

					AlertDialog.Builder alert = new AlertDialog.Builder(HistoricoActivity.this);
					alert.setTitle("Confirmar Envio de Aulas");
					alert.setMessage("Deseja enviar a(s) " +  aulasSelecionadas.size() + " aula(s) selecionada(s)?");
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The counter is reset on confirmation, so each confirmed batch counts
							// from zero. Each task runs on THREAD_POOL_EXECUTOR, so uploads
							// proceed concurrently rather than one after another on AsyncTask's
							// serial default executor.
							countAulasEnviadas = 0;
							for (Aula a : aulasSelecionadas) {
								EnviaAulaTask enviaAulaTask = new EnviaAulaTask(HistoricoActivity.this, a);
								enviaAulaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}

					});
					alert.setNegativeButton(android.R.string.no, null);
					alert.show();
				} else {
					Toast.makeText(HistoricoActivity.this,
							"Sem aula(s) selecionada(s) para envio que ainda não tenham sido enviada(s)! ", Toast.LENGTH_LONG)
							.show();
				}

				// Returning false leaves the click unconsumed, so the activity's normal
				// options-item handling may still run.
				return false;
			}
		});

		MenuItem delete = menu.add("Excluir");
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		delete.setIcon(android.R.drawable.ic_menu_delete);
		
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				final List<Aula> aulasSelecionadas = getAulasSelecionadasParaExcluir();

				if (aulasSelecionadas.size() > 0) {

					Global.Log(getApplicationContext(), "HistoricoActivity - Selecionada(s) " + aulasSelecionadas.size() + " para exclusão!");

					AlertDialog.Builder alert = new AlertDialog.Builder(HistoricoActivity.this);
					alert.setTitle("Confirmar Exclusão de Aulas");
					alert.setMessage("Deseja excluir a(s) " +  aulasSelecionadas.size() + " aula(s) selecionada(s)?");
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							DeletaAulaTask deletaAulaTask = new DeletaAulaTask(HistoricoActivity.this, aulasSelecionadas);
							deletaAulaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

					});
					alert.setNegativeButton(android.R.string.no, null);
					alert.show();
				} else {
					Toast.makeText(HistoricoActivity.this,
							"Sem aula(s) selecionada(s) para excluir que já tenham sido enviada(s)! ", Toast.LENGTH_LONG).show();
				}
				
				return false;
			}
		});
		
		return true;
	}

	/**
	 * Only checked classes already marked as sent qualify for deletion, so unsent classes cannot
	 * be removed from this menu. getAulasSelecionadasParaEnvio is the mirror filter and takes
	 * checked classes not yet sent. Both return an empty list when nothing matches, and the menu
	 * handlers turn that into a toast.
	 */
	public List<Aula> getAulasSelecionadasParaExcluir(){
		List<Aula> aulasSelecionadas = new ArrayList<>();

		for (Aula aula : aulas) {
			if (aula.isChecked() && aula.isEnviada()) {					
				aulasSelecionadas.add(aula);
			}
		}

		return aulasSelecionadas;
	}

	public List<Aula> getAulasSelecionadasParaEnvio(){
		List<Aula> aulasSelecionadas = new ArrayList<>();

		for (Aula aula : aulas) {
			if (aula.isChecked() && !aula.isEnviada()) {					
				aulasSelecionadas.add(aula);
			}
		}

		return aulasSelecionadas;
	}

	/**
	 * Reloads finished classes from AulaDAO and replaces the adapter instead of editing the old
	 * list, so the screen reflects what the database now holds.
	 */
	public void atualizaAposDeletar() {
		Toast.makeText(this, "Aula(s) excluída(s) com sucesso! ", Toast.LENGTH_LONG).show();
		Global.Log(getApplicationContext(), "HistoricoActivity - Aula(s) excluída(s) com sucesso! ");

		AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
		aulas = aulaDAO.getListaAulasFinalizadas();
		listaAdapter = new ItemsListAdapter(HistoricoActivity.this, aulas);
		listView.setAdapter(listaAdapter);
	}
	
	
	/**
	 * Each call counts one success. With a batch of 3, the toast appears only when the third
	 * success brings countAulasEnviadas to 3. A failed class does not increment the counter, so a
	 * batch with any failure shows no success toast. The list is reloaded after every success, so
	 * the sent status updates row by row.
	 */
	public void aulaEnviadaComSucessoCallback(Aula aula) {

		// Avisa só quando todas as aulas selecionadas tiverem sido enviadas
		countAulasEnviadas = countAulasEnviadas + 1;
		if (countAulasEnviadas >= countTotalAulasEnviadas) {
			Toast.makeText(this, "Aula(s) enviada(s) com sucesso!", Toast.LENGTH_LONG).show();
		}

		Global.Log(getApplicationContext(), "HistoricoActivity - Aula enviada com sucesso " + aula.getIdRemoto());

		AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
		aulas = aulaDAO.getListaAulasFinalizadas();
		listaAdapter = new ItemsListAdapter(HistoricoActivity.this, aulas);
		listView.setAdapter(listaAdapter);
	}
	
	
	/**
	 * A non-empty message is shown as is; otherwise a toast naming the class's remote id is shown
	 * and also logged.
	 */
	public void aulaNaoFoiEnviadaCallback(Aula aula, String msg) {

		if (msg != null && !msg.isEmpty()) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Aula não foi enviada " + aula.getIdRemoto() + ". Erro: " + msg, Toast.LENGTH_LONG).show();
			Global.Log(getApplicationContext(), "HistoricoActivity - Aula não foi enviada " + aula.getIdRemoto() + ". Erro: " + msg);
		}
		
	}

	/**
	 * Adapter over the Aula list the activity passes in. Row id is just the position, and check
	 * state is read from and written to each Aula.
	 */
	public class ItemsListAdapter extends BaseAdapter {
		private Context context;
		private List<Aula> list;
		
		ItemsListAdapter(Context context, List<Aula> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size(); //returns total of items in the list
		}

		@Override
		public Object getItem(int position) {
			return list.get(position); //returns list item at the specified position
		}
		
		public boolean isChecked(int position) {
			return list.get(position).isChecked();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			// Uses the view holder pattern: a recycled row reuses its cached checkbox and text
			// view. Every bind below resets check state, text and listeners from the model, so no
			// value from a previous position carries over.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.grid_item_historico_layout, null);
				holder.checkBox = convertView.findViewById(R.id.rowCheckBox);
				holder.text = convertView.findViewById(R.id.rowTextBox);
				convertView.setTag(holder);
			}else {	
				holder = (ViewHolder)convertView.getTag();
			}

			holder.checkBox.setChecked(list.get(position).isChecked());
			holder.text.setText(list.get(position).toString());
			
			holder.checkBox.setTag(position);

			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the model rather than reading the checkbox, because the click has
					// already flipped the view. Both end in the same state as long as the bind
					// first synced the box from the model.
					boolean novoStatus = !list.get(position).isChecked();
					list.get(position).setChecked(novoStatus);
				}
			});
			
			holder.text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the text opens the class summary, passing both the class's local id
					// and the Aula itself.
					Intent resumoActivityIntent = new Intent(HistoricoActivity.this, ResumoAulaActivity.class);
					resumoActivityIntent.putExtra("aulaId", aulas.get(position).getId());
					resumoActivityIntent.putExtra("aula", aulas.get(position));
					startActivity(resumoActivityIntent);
				}
			});
			  
			holder.checkBox.setChecked(isChecked(position));

			return convertView;
		}
	}
	
	/**
	 * Static so the holder keeps no reference to the activity; its fields are filled once per
	 * inflated row.
	 */
	static class ViewHolder{
		protected CheckBox checkBox;
		protected TextView text;
	}
	
}
