/*
 * Saves one location reading for a lesson through the AulaDAO singleton on a background thread,
 * keeping the database write off the UI thread. No result or callback follows.
 */
package br.com.galralio.telemetria.task;

import android.content.Context;
import android.os.AsyncTask;

import br.com.galralio.telemetria.banco.AulaDAO;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Localizacao;

public class SalvaLocalizacaoTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private final Localizacao localizacao;
    private final Aula aula;

    public SalvaLocalizacaoTask(Context context, Localizacao localizacao, Aula aula) {
        this.context = context;
        this.localizacao = localizacao;
        this.aula = aula;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AulaDAO dao = AulaDAO.getInstance(this.context);
        dao.adicionaLocalizacoesDaAula(localizacao, aula);
        return null;
    }
}
