/*
 * Displays in a grid the captures the local database holds for one class, whose id arrives as the
 * Serializable extra id. The list is loaded once in onCreate and kept in capturasDaAula.
 */
package br.com.galralio.telemetria.activity;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.adapter.GaleriaAdapter;
import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.modelo.Captura;

import java.util.List;

public class GaleriaActivity extends BaseActivity {

	private List<Captura> capturasDaAula;
	private GridView gridView;
	private GaleriaAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_galeria);

		gridView = findViewById(R.id.gridView);

		Long aulaId = (Long) getIntent().getSerializableExtra("id");

		AulaDAO aulaDAO = AulaDAO.getInstance(getApplicationContext());
		this.capturasDaAula = aulaDAO.getCapturasParaAula(aulaId);

		gridAdapter = new GaleriaAdapter(this, R.layout.grid_item_layout, this.capturasDaAula );
		gridView.setAdapter(gridAdapter);
	}

	/**
	 * Runs after onCreate and again on every return to the screen, so the empty-gallery toast
	 * repeats each time while the list is empty. The list itself is not reloaded here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int qtdCapturas = capturasDaAula.size();
		if(qtdCapturas == 0){
			Toast.makeText(this, "Nenhuma foto para exibir", Toast.LENGTH_SHORT).show();
		}
	}
}
