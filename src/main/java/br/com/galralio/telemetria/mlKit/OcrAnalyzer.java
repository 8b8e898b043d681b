package br.com.galralio.telemetria.mlKit;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.function.Consumer;

/**
 * Feeds camera frames to ML Kit text recognition and passes any plate found to resultConsumer,
 * possibly once per frame for the same plate. The consumer also receives null when the time limit
 * expires.
 */
public class OcrAnalyzer implements ImageAnalysis.Analyzer {
    private final TextRecognizer textRecognizer;
    private final Consumer<String> resultConsumer;
    private long startTime;  // Para rastrear o tempo de início
    /**
     * 1000 * 60 * 30 = 1,800,000 ms.
     */
    private final long maxTimeMillis = 1000 * 60 * 30;  // 30 minutos em milissegundos

    public OcrAnalyzer(Consumer<String> resultConsumer) {
        this.textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        this.resultConsumer = resultConsumer;
        // Define o tempo inicial no momento em que o analyzer é criado
        this.startTime = SystemClock.elapsedRealtime();
    }
    
    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(ImageProxy imageProxy) {
        // Every path closes the ImageProxy. A frame left unclosed stops CameraX from delivering
        // further frames.
        if (imageProxy.getImage() == null) {
            imageProxy.close();
            return;
        }
    
        // Verifica se 30 minutos se passaram
        long currentTime = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic and counts sleep, so wall-clock changes do not affect the
        // limit. On expiry this frame is skipped, null is sent, and the timer restarts.
        if (currentTime - startTime >= maxTimeMillis) {
            Log.w("OcrAnalyzer", "Tempo limite atingido. Finalizando tentativas.");
            startTime = SystemClock.elapsedRealtime(); // Reseta para o próximo ciclo
    
            // Passa null para o resultConsumer indicando que o tempo acabou
            resultConsumer.accept(null);
    
            imageProxy.close();
            return;
        }
    
        InputImage image = InputImage.fromMediaImage(imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees());
    
        // Recognition is asynchronous. The frame is closed only on completion, after either
        // success or failure.
        textRecognizer.process(image)
                .addOnSuccessListener(text -> {
                    String resultText = extractPlateText(text);
                    if (resultText != null && !resultText.isEmpty()) {
                        resultConsumer.accept(resultText);
                        Log.d("OcrAnalyzer", "Texto encontrado: " + resultText);  // Log quando texto é encontrado
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e("OcrAnalyzer", "Erro ao processar imagem", e);  // Log quando ocorre erro
                })
                .addOnCompleteListener(task -> imageProxy.close());
    }
    

    /**
     * Método que tenta extrair o texto da placa, focando primeiro no formato inteiro.
     * Caso não seja possível, tenta encontrar o conteúdo em linhas específicas.
     */
    private String extractPlateText(Text text) {
        // Lines are joined first so a plate split across lines, such as "ABC" and "1D23", becomes
        // "ABC1D23".
        StringBuilder wholeTextBuilder = new StringBuilder();

        // Coletando todo o texto reconhecido
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                wholeTextBuilder.append(line.getText()).append(" ");
            }
        }

        // Tentando reconhecer a placa com base no texto completo
        String wholeText = wholeTextBuilder.toString().replace(" ", "");
        // If the joined text holds anything beyond one plate, no pattern matches it and each line
        // is tried alone.
        String correctedPlate = correctMercosulPlate(wholeText);
        if (isValidPlateFormat(correctedPlate)) {
            return correctedPlate;  // Retorna a placa corrigida se o formato for válido
        }

        // Se o formato inteiro falhar, tentar linha por linha
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String lineText = line.getText().replace(" ", "");
                correctedPlate = correctMercosulPlate(lineText);
                if (isValidPlateFormat(correctedPlate)) {
                    return correctedPlate;  // Retorna a primeira linha que corresponde ao padrão da placa
                }
            }
        }

        // Se nenhum formato for válido, retorna null
        return null;
    }

    /**
     * Corrige erros comuns de leitura de texto na placa Mercosul.
     */
    private String correctMercosulPlate(String plate) {
        // Shorter strings are returned unchanged and then fail every pattern.
        if (plate.length() < 7) return plate;

        // Realizando as substituições conforme o padrão Mercosul: AAA0A00 ou AAA1111
        char[] chars = plate.toCharArray();

        // Substitui dígitos por letras nas 3 primeiras posições
        for (int i = 0; i < 3 && i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                switch (chars[i]) {
                    case '0': chars[i] = 'O'; break;
                }
            }
        }

        // Substitui O/Q por zero na 4ª posição onde deveria ser um dígito
        if (3 < chars.length && Character.isLetter(chars[3])) {
            if (chars[3] == 'O' || chars[3] == 'Q') {
                chars[3] = '0';  // Substitui O/Q por número zero
            }
        }

        // Substitui dígitos por letras na 5ª posição, salvo quando a leitura já é uma placa
        // tradicional, cuja 5ª posição é um dígito
        if (4 < chars.length && Character.isDigit(chars[4]) && !new String(chars).matches("[A-Z]{3}\\d{4}")) {
            switch (chars[4]) {
                case '0': chars[4] = 'O'; break;
            }
        }

        // Substitui O/Q por zero nas posições 6 e 7, confundindo dígitos com letras
        for (int i = 5; i < 7 && i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (chars[i] == 'O' || chars[i] == 'Q') {
                    chars[i] = '0';  // Substitui O/Q por número zero
                }
            }
        }

        // Example: "0BCQD2O" becomes "OBC0D20", which matches the new format, while "ABC1034"
        // stays as read. Only '0' is turned into a letter, and only O and Q into zero.
        return new String(chars);  // Retorna a placa corrigida
    }

    /**
     * Verifica se o formato da placa segue o padrão Mercosul ou a verificação tradicional.
     */
    private boolean isValidPlateFormat(String plate) {
        // Padrão Mercosul: 3 letras, 1 número, 1 letra, e 2 números (ex: ABC1D23)
        // Ou padrão tradicional: 3 letras e 4 números (ex: ABC1234)

        // Padrão tradicional com hífen opcional
        String traditionalPattern = "[A-Z]{3}-?\\d{4}";
        String mercosulPattern = "[A-Z]{3}\\d[A-Z]\\d{2}";  // Mercosul novo (ex: ABC1D23)

        // Letters must be uppercase. The traditional pattern also accepts a hyphen, as in "ABC-1234".
        return plate.matches(traditionalPattern)
                || plate.matches(mercosulPattern);
    }
}
