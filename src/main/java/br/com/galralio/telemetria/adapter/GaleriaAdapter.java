/*
 * Grid adapter for a lesson's captures: every row shows the image file of its Captura, decoded at
 * reduced size into the imagem_captura view of the given layout.
 */
package br.com.galralio.telemetria.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.galralio.telemetria.R;
import br.com.galralio.telemetria.modelo.Captura;

import java.util.List;

/**
 * Mostra cada foto da aula a partir do seu arquivo.
 */
public class GaleriaAdapter extends ArrayAdapter<Captura> {

    private final int layoutId;

    public GaleriaAdapter(Context context, int layoutId, List<Captura> capturas) {
        super(context, layoutId, capturas);
        // The layout id is kept because getView inflates it when no recycled view is given.
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, so its image is always overwritten with the current item's
        // file.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        // Reduzida a 1/4 para caber na grade sem estourar a memória.
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        // A sample size of 4 divides each side by 4, so a 4000x3000 photo decodes as 1000x750, one
        // sixteenth of the pixels.
        opcoes.inSampleSize = 4;
        ImageView imagem = view.findViewById(R.id.imagem_captura);
        imagem.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getImagemPath(), opcoes));
        return view;
    }
}
