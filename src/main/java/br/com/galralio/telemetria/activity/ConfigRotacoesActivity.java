/*
 * Test screen for camera rotation: the button asks CameraHandler to shoot with each camera, and
 * CameraHandler hands every saved file back through atualizaFoto, which shows it in the frontal or
 * rear slot so the orientation can be checked by eye.
 */
package br.com.galralio.telemetria.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.base.BaseActivity;
import br.com.galralio.telemetria.camera.CameraHandler;
import br.com.galralio.telemetria.camera.TipoFoto;
import br.com.galralio.telemetria.util.Global;

/**
 * Tira uma foto de teste de cada câmera para conferir a rotação das imagens.
 */
public class ConfigRotacoesActivity extends BaseActivity {

    private ImageView fotoFrontal;
    private ImageView fotoTraseira;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_rotacoes);
        Global.Log(getApplicationContext(), "ConfigRotacoesActivity - Abrindo tela!");
        fotoFrontal = findViewById(R.id.foto_frontal);
        fotoTraseira = findViewById(R.id.foto_traseira);
        // The second argument is passed as 0 here, while TrajetoActivity passes the id of the
        // running aula.
        findViewById(R.id.tirar_fotos).setOnClickListener(v -> CameraHandler.tiraFotosDasCameras(this, 0));
    }

    /**
     * Any TipoFoto other than FRONTAL lands in the rear view; the file is decoded at full size,
     * with no sampling as in GaleriaAdapter.
     */
    public void atualizaFoto(String caminho, String nomeFoto, TipoFoto tipoFoto) {
        ImageView destino = tipoFoto == TipoFoto.FRONTAL ? fotoFrontal : fotoTraseira;
        destino.setImageBitmap(BitmapFactory.decodeFile(caminho));
        Global.Log(getApplicationContext(), "ConfigRotacoesActivity - Foto de teste " + nomeFoto);
    }
}
