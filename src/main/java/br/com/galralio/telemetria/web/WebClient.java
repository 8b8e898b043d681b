/*
 * HTTP client for the JSON web service, built on HttpURLConnection. post and getJSONFromURL both
 * go through requisita, which appends the route to the base address, sends an optional UTF-8 body,
 * rejects non-2xx statuses and returns the response body as text. post turns any IOException into
 * a log entry and a null result. getJSONFromURL lets the IOException reach its caller.
 */
package br.com.galralio.telemetria.web;

import android.content.Context;

import br.com.galralio.telemetria.util.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Cliente HTTP do web service. O endereço base é o "WS" gravado nos parâmetros ou, sem ele, o
 * endereço padrão.
 */
public class WebClient {

    private static final String URL_PADRAO = "https://api.example/telemetria/api/";

    private final Context context;
    private final String url;

    public WebClient(Context context) {
        // The preference is read once, at construction, so a changed WS value only affects clients
        // created afterwards.
        this(context, context.getSharedPreferences("TELEMETRIA_PREFERENCES", Context.MODE_PRIVATE)
                .getString("WS", URL_PADRAO));
    }

    public WebClient(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * Envia o JSON por POST para a rota e devolve o corpo da resposta, ou null quando a
     * requisição falha.
     */
    public String post(String json, String rota) {
        try {
            return requisita("POST", rota, json);
        } catch (IOException e) {
            Global.Log(context, "WebClient - Erro ao enviar para " + rota + ". " + e.getMessage());
            return null;
        }
    }

    /**
     * GET da rota. Uma falha vira IOException com o motivo.
     */
    public String getJSONFromURL(String rota) throws IOException {
        return requisita("GET", rota, null);
    }

    private String requisita(String metodo, String rota, String json) throws IOException {
        // Plain concatenation with no separator, so the base must end with a slash, as the default
        // does; the default plus "iniciatrajeto" gives ".../api/iniciatrajeto".
        HttpURLConnection conexao = (HttpURLConnection) new URL(url + rota).openConnection();
        try {
            // Waits 15 s to connect and 60 s for data while reading.
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(60000);
            conexao.setRequestMethod(metodo);
            conexao.setRequestProperty("Accept", "application/json");
            // Only a non-null body turns on output; GET passes null and sends no body.
            if (json != null) {
                conexao.setDoOutput(true);
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream saida = conexao.getOutputStream()) {
                    saida.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status; a 404 or 500 becomes an
            // IOException carrying the code, which post logs before returning null.
            int codigo = conexao.getResponseCode();
            if (codigo < 200 || codigo > 299) {
                throw new IOException("Servidor respondeu " + codigo);
            }
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            try (InputStream entrada = conexao.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read returns -1 at end of stream.
                for (int lidos; (lidos = entrada.read(buffer)) != -1; ) {
                    resposta.write(buffer, 0, lidos);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return resposta.toString("UTF-8");
        } finally {
            // Runs after success and after any exception raised inside the try.
            conexao.disconnect();
        }
    }
}
