package br.com.galralio.telemetria.camerax;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import br.com.galralio.telemetria.mlKit.FaceContourGraphic;

import java.util.ArrayList;
import java.util.List;

/**
 * View desenhada sobre a pré-visualização da câmera com o contorno do rosto detectado.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();
    /**
     * A câmera frontal começa selecionada, como no CameraManager.
     */
    private boolean cameraFrontal = true;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
    }

    /**
     * Acompanha a troca de câmera, que espelha a imagem quando a frontal está ativa.
     */
    public void toggleSelector() {
        cameraFrontal = !cameraFrontal;
    }

    public synchronized void updateFaceContourColor(int color) {
        for (Graphic graphic : graphics) {
            if (graphic instanceof FaceContourGraphic) {
                ((FaceContourGraphic) graphic).updateColor(color);
            }
        }
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }

    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Leva o retângulo do rosto das coordenadas da imagem analisada para as da view,
         * centralizando a imagem escalada e espelhando-a na câmera frontal. Em retrato a imagem
         * chega girada, então sua altura corresponde à largura da view.
         */
        public RectF calculateRect(float altura, float largura, Rect caixa) {
            boolean paisagem = overlay.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            float larguraImagem = paisagem ? largura : altura;
            float alturaImagem = paisagem ? altura : largura;
            float escala = Math.max(overlay.getWidth() / larguraImagem, overlay.getHeight() / alturaImagem);
            float deslocamentoX = (overlay.getWidth() - larguraImagem * escala) / 2;
            float deslocamentoY = (overlay.getHeight() - alturaImagem * escala) / 2;

            RectF retangulo = new RectF(caixa.left * escala + deslocamentoX, caixa.top * escala + deslocamentoY,
                    caixa.right * escala + deslocamentoX, caixa.bottom * escala + deslocamentoY);
            if (overlay.cameraFrontal) {
                float esquerda = overlay.getWidth() - retangulo.right;
                retangulo.right = overlay.getWidth() - retangulo.left;
                retangulo.left = esquerda;
            }
            return retangulo;
        }
    }
}
