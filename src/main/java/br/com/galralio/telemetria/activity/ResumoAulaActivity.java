/*
 * Shows the summary of a finished lesson whose Aula object and id arrive as the aula and aulaId
 * intent extras. onCreate places ResumoMapaFragment into frameMapa and renders the lesson figures
 * as HTML text. getLatLngs reloads the lesson's locations from AulaDAO by aulaId and turns them
 * into map points. The options menu opens the photo gallery for aulaId or a dialog built from the
 * Aula passed in: its observations, or a criteria list that leads to driving ratings, recognised
 * infractions or behaviours. aula must be non-null, since onCreate and every dialog read it
 * directly.
 */
package br.com.galralio.telemetria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.mapa.ResumoMapaFragment;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.util.Global;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ResumoAulaActivity extends BaseActivity {

	private Aula aula;
	/**
	 * Used for database and gallery lookups, while aula supplies the figures on screen; both come
	 * from the same launch intent.
	 */
	private Long aulaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resumo_aula);
		Global.Log(this.getApplicationContext(),"ResumoAulaActivity - Abrindo tela!");
		
		// Obtem o id da aula que foi passado por parâmetro
		aulaId = (Long) getIntent().getSerializableExtra("aulaId");
		
		// Obtem a aula que foi passada por parâmetro
		aula = (Aula) getIntent().getSerializableExtra("aula");

		// Coloca no frame o fragmento do mapa
		ResumoMapaFragment mapaFragment = new ResumoMapaFragment();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction mapaFragmentTransaction = manager.beginTransaction();
		mapaFragmentTransaction.replace(R.id.frameMapa, mapaFragment);
		// commit schedules the transaction instead of running it at once, so the fragment is
		// attached after onCreate carries on.
		mapaFragmentTransaction.commit();


		TextView detalhes = findViewById(R.id.textView_detalhes);
		// Distance is labelled in metres and the KM readings in kilometres, each shown as the Aula
		// getters return it; the photo count is the size of getCapturas.
		String html = "<b>KM INICIAL INFORMADA</b> = " + aula.getKmInicial() +" <i>km</i> ," +
				"<b>VELOCIDADE MÁXIMA</b> = " + aula.getVelocidadeMaxima() + "<i>km/h</i> , " +
				"<b>VELOCIDADE MÉDIA</b> = " + aula.getVelocidadeMedia() + "<i>km/h</i>, " +
				"<b>DISTÂNCIA PERCORRIDA</b> = " + aula.getTrajeto().getDistancia() + " <i>m</i> ," +
				" <b>KM FINAL INFORMADA</b> = " + aula.getKmFinal() + " <i>km</i> , " +
				"<b>DURAÇÃO DA AULA</b> = " + aula.getDuracaoFormatada() +
				" <b>QUANTIDADE DE FOTOS DA AULA: </b> = " + aula.getCapturas().size();

		// Html.fromHtml turns the b and i tags into bold and italic text.
		detalhes.setText(Html.fromHtml(html));

		
	}
	/**
	 * Keeps the order of the stored locations; a lesson with none gives an empty list.
	 */
	public List<LatLng> getLatLngs() {
		List<Localizacao> localizacoes = AulaDAO.getInstance(getApplicationContext()).getLocalizacoesDaAula(aulaId);
		List<LatLng> latLngs = new ArrayList<LatLng>();
		for (Localizacao localizacao : localizacoes) {
			latLngs.add(localizacao.getLatLng());
		}
		return latLngs;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_resumo_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.exibe_galeria) {
			Intent i = new Intent(ResumoAulaActivity.this, GaleriaActivity.class);
			// The gallery receives aulaId under the key id.
			i.putExtra("id", aulaId);
			startActivity(i);
		} else if(item.getItemId() == R.id.exibe_avaliacao){

			showCriteriosDeAvaliacoesDialog();
		} else if(item.getItemId() == R.id.exibe_observacao){
			showObservacao();
		}
		// Every item also goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void showObservacao() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Observações da aula");
		String observacao = aula.getObservacao();
		// Both a null and an empty observation show Não informado.
		if(observacao != null && !observacao.isEmpty()){
			builder.setMessage(observacao);
		}else{
			builder.setMessage("Não informado");
		}
		builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create();
		builder.show();
	}

	private void showCriteriosDeAvaliacoesDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Critérios de avaliação da aula");
		builder.setItems(new String[]{"Direção", "Infrações", "Comportamental"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in the items array above, so that array's order must match
				// these cases: 0 driving, 1 infractions, 2 behaviours.
				switch (which){
					case 0:
						showDirecaoDialog();
						break;
					case 1:
						showInfracaoDialog();
						break;
					case 2:
						showComportamentoDialog();
						break;
				}
			}
		});

		builder.create();

		builder.show();

	}

	private void showComportamentoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Comportamentos do aluno");

		List<Comportamento> comportamentosReconhecidos = aula.getComportamentosReconhecidos();

		// Names are copied in list order; an empty list gives a dialog with only the title and the
		// close button.
		String[] items = new String[comportamentosReconhecidos.size()];

		for(int i = 0; i<comportamentosReconhecidos.size(); i++){
			items[i] = comportamentosReconhecidos.get(i).getNome();
		}


		// With a null listener, tapping a name runs no action of this activity.
		builder.setItems(items, null);

		builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create();

		builder.show();
	}

	private void showInfracaoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Infrações durante a aula");

		List<Infracao> infracoesReconhecidas = aula.getInfracoesReconhecidas();

		// Built the same way as the behaviours dialog, but from getInfracoesReconhecidas.
		String[] items = new String[infracoesReconhecidas.size()];

		for(int i = 0; i<infracoesReconhecidas.size(); i++){
			items[i] = infracoesReconhecidas.get(i).getNome();
		}


		builder.setItems(items, null);

		builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create();

		builder.show();
	}

	/**
	 * Builds one label and one five-star bar for each Avaliacao, stacked vertically inside a
	 * ScrollView so that a long list still fits.
	 */
	private void showDirecaoDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ScrollView scrollView = new ScrollView(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);


		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(layoutParams);

		List<RatingBar> ratingBarList = new ArrayList<>();

		for(final Avaliacao avaliacao:aula.getAvaliacoes()){
			TextView avaliacaoTxt = new TextView(this);
			avaliacaoTxt.setText(avaliacao.getNome());
			avaliacaoTxt.setGravity(Gravity.CENTER);
			layout.addView(avaliacaoTxt);
			RatingBar ratingBar = new RatingBar(ResumoAulaActivity.this);
			ratingBar.setLayoutParams(layoutParams);
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(1);
			ratingBarList.add(ratingBar);
			// Indicator mode makes the bar read-only, so it only displays the stored grade.
			ratingBar.setIsIndicator(true);

			// A null or zero grade leaves the bar at no stars; otherwise a grade of 3, for
			// example, shows three stars.
			if(!(avaliacao.getNota() == null || avaliacao.getNota() == 0)){
				ratingBar.setRating(avaliacao.getNota());
			}
			// Attached after the initial setRating, so that call does not write back through it;
			// any later change stores the whole-star value, such as 3.0 as 3, into the Avaliacao.
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					Log.d("AvaliacaoRating", avaliacao.getNome() + rating);
					avaliacao.setNota((int)rating);
				}
			});
			layout.addView(ratingBar);

		}

		scrollView.addView(layout);

		builder.setTitle("Avaliação");
		builder.setView(scrollView);
		builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create();

		builder.show();
	}
}
