/*
 * One overlay graphic per frame and face, drawing the face's bounding box as an outlined
 * rectangle. Its colour is fixed when built, from FaceContourDetectionProcessor.didBlink(). That
 * flag is true after the head-centred capture and green is used then; otherwise the box is white.
 * draw passes the image height, the width and the bounding box to the inherited calculateRect,
 * then strokes the result.
 */
package br.com.galralio.telemetria.mlKit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import br.com.galralio.telemetria.camerax.GraphicOverlay;

import com.google.mlkit.vision.face.Face;

/**
 * Classe responsável por desenhar as informações da imagem na view junto com as overlays
 */
public class FaceContourGraphic extends GraphicOverlay.Graphic {
    /**
     * Outline thickness in pixels.
     */
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Paint boxPaint;
    private final Paint idPaint;
    private final Paint facePositionPaint;
    private final Face face;
    private final Rect imageRect;

    public FaceContourGraphic(GraphicOverlay overlay, Face face, Rect imageRect) {
        super(overlay);

        this.face = face;
        this.imageRect = imageRect;

        // The flag is read only here, so a graphic keeps its colour; the processor builds a new
        // one for every frame.
        int boxColor = FaceContourDetectionProcessor.didBlink() ? Color.GREEN : Color.WHITE;

        facePositionPaint = new Paint();
        facePositionPaint.setColor(boxColor);

        idPaint = new Paint();
        idPaint.setColor(boxColor);

        boxPaint = new Paint();
        boxPaint.setColor(boxColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    /**
     * Changes only boxPaint, the one paint that draw uses.
     */
    public void updateColor(int color) {
        boxPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.drawRect(calculateRect(
                imageRect.height(),
                imageRect.width(),
                face.getBoundingBox()
        ), boxPaint);
    }
}
