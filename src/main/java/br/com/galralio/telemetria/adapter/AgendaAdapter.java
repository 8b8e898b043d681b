package br.com.galralio.telemetria.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.modelo.Aula;

import java.util.List;

/**
 * Backs a list of scheduled lessons. Each row shows the scheduled time, the student name and the
 * vehicle, joined by " - ".
 */
public class AgendaAdapter extends BaseAdapter {

    private List<Aula> aulas;
    private Activity activity;

    public AgendaAdapter(List<Aula> aulas, Activity activity) {
        this.aulas = aulas;
        this.activity = activity;
    }


    @Override
    public int getCount() {
        return aulas.size();
    }

    @Override
    public Object getItem(int position) {
        return aulas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the lesson's remote id, so two lessons with the same remote id report the
        // same item id.
        return aulas.get(position).getIdRemoto();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Aula aula = aulas.get(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call and the passed-in view is ignored, so each row is
        // built from scratch.
        View layoutRetornado = inflater.inflate(R.layout.aula_agendada_item, null);

        TextView txtInfo = layoutRetornado.findViewById(R.id.aula_agendada_info);

        String infoAula = aula.getHoraAgendada() +
                " - " + aula.getNomeAluno() + " - " + aula.getVeiculo();

        txtInfo.setText(infoAula);

        return layoutRetornado;
    }

}
