// Servidor substituto (stand-in) do servidor web da autoescola e do bucket S3,
// usado nos testes e em execuções locais. Não é o servidor real: responde às
// rotas da API com base no arquivo de dados e guarda os objetos do S3 em uma pasta.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorStub {
    private static final String PREFIXO = "/telemetria/api/";
    private static final String BUCKET = "example-bucket";
    private static final char[] SENHA_KS = "changeit".toCharArray();

    private static HttpsServer servidor;
    private static ExecutorService executor;
    private static JSONObject dados;
    private static File pastaS3;
    private static final Map<String, List<JSONObject>> recebidos = new HashMap<>();

    public static synchronized void inicia(File arqDados, File pasta, File keystore) {
        if (servidor != null) return;
        try {
            dados = new JSONObject(Files.readString(arqDados.toPath(), StandardCharsets.UTF_8));
            pastaS3 = pasta.getCanonicalFile();
            pastaS3.mkdirs();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) { ks.load(in, SENHA_KS); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, SENHA_KS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servidor.createContext("/", ServidorStub::atende);
            executor = Executors.newCachedThreadPool();
            servidor.setExecutor(executor);
            servidor.start();
        } catch (Exception e) {
            servidor = null;
            throw new IllegalStateException("Não foi possível iniciar o servidor stub", e);
        }
    }

    public static synchronized void para() {
        if (servidor == null) return;
        servidor.stop(0);
        executor.shutdownNow();
        servidor = null;
    }

    /** Corpos JSON recebidos na rota, na ordem em que chegaram. */
    public static List<JSONObject> recebidos(String rota) {
        synchronized (recebidos) {
            return new ArrayList<>(recebidos.getOrDefault(rota, List.of()));
        }
    }

    public static void main(String[] args) {
        inicia(new File(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Servidor stub ouvindo em https://127.0.0.1:443");
    }

    private static void atende(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.startsWith("api.example")) api(ex);
            else s3(ex, host);
        } catch (Exception e) {
            e.printStackTrace();
            try { responde(ex, 500, new JSONObject().put("ret", 0).put("msg", "Erro: " + e)); }
            catch (Exception ignorada) { }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- API

    private static void api(HttpExchange ex) throws Exception {
        String caminho = ex.getRequestURI().getPath();
        if (!caminho.startsWith(PREFIXO)) {
            responde(ex, 404, new JSONObject().put("ret", 0).put("msg", "Rota desconhecida"));
            return;
        }
        String[] partes = caminho.substring(PREFIXO.length()).split("/");
        String rota = partes[0];
        if (rota.equals("listaagenda") && partes.length == 4) {
            responde(ex, 200, listaAgenda(partes[1], partes[2], partes[3]));
            return;
        }
        byte[] bruto = ex.getRequestBody().readAllBytes();
        String texto = new String(bruto, StandardCharsets.UTF_8).trim();
        JSONObject corpo = texto.isEmpty() ? new JSONObject() : new JSONObject(texto);
        JSONObject resposta;
        switch (rota) {
            case "" -> resposta = login(corpo.optJSONObject("login"));
            case "iniciatrajeto" -> resposta = iniciaTrajeto(corpo);
            case "validarfoto" -> resposta = validaFotos(corpo, "foto_instrutor", "foto_aluno", "foto_placa");
            case "finalizatrajeto" -> resposta = validaFotos(corpo.optJSONObject("aula"),
                    "foto_instrutor", "foto_aluno", "foto_instrutor_final", "foto_aluno_final",
                    "foto_placa", "foto_placa_final");
            case "receberrelatorio" -> resposta = new JSONObject().put("ret",
                    usuario(corpo.optString("usuario")) != null && existe(corpo.optString("url")) ? "1" : "0");
            default -> {
                responde(ex, 404, new JSONObject().put("ret", 0).put("msg", "Rota desconhecida"));
                return;
            }
        }
        synchronized (recebidos) {
            recebidos.computeIfAbsent(rota, r -> new ArrayList<>()).add(corpo);
        }
        if (rota.equals("validarfoto") && resposta.optInt("ret") == 1) resposta.put("msg", "Fotos validadas.");
        if (rota.equals("finalizatrajeto") && resposta.optInt("ret") == 1) resposta.put("msg", "Aula recebida.");
        responde(ex, 200, resposta);
    }

    private static JSONObject login(JSONObject pedido) throws Exception {
        JSONObject u = pedido == null ? null : usuario(pedido.optString("usuario"));
        if (u == null || !u.optString("senha").equals(pedido.optString("senha"))) {
            return new JSONObject().put("login", 0).put("adm", 0).put("msg", "Usuário ou senha inválidos.");
        }
        return new JSONObject().put("login", u.getInt("id")).put("adm", u.optInt("adm"))
                .put("msg", "Login realizado com sucesso.");
    }

    private static JSONArray listaAgenda(String usuario, String data, String cfc) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray aulas = dados.getJSONArray("aulas");
        for (int i = 0; i < aulas.length(); i++) {
            JSONObject a = aulas.getJSONObject(i);
            String dataAula = a.optString("data").equals("hoje") ? LocalDate.now().toString() : a.optString("data");
            if (!a.optString("usuario").equals(usuario) || !dataAula.equals(data)
                    || !a.optString("cod_cfc").equals(cfc)) continue;
            lista.put(new JSONObject().put("id_aula", a.optString("id_aula")).put("hora", a.optString("hora"))
                    .put("nome_aluno", a.optString("nome_aluno")).put("Veiculo", a.optString("Veiculo"))
                    .put("placa", a.optString("placa")).put("conteudo", a.optString("conteudo"))
                    .put("obd_vin", a.optString("obd_vin")).put("check_placa", a.optInt("check_placa"))
                    .put("check_obd", a.optInt("check_obd")));
        }
        return lista;
    }

    private static JSONObject iniciaTrajeto(JSONObject corpo) throws Exception {
        JSONObject aula = aula(corpo.optString("id"));
        if (aula == null) return new JSONObject().put("ret", 0).put("msg", "Aula não encontrada.");
        if (!existe(corpo.optString("foto_instrutor")))
            return new JSONObject().put("ret", 0).put("msg", "Foto do instrutor não encontrada.");
        if (!existe(corpo.optString("foto_aluno")))
            return new JSONObject().put("ret", 0).put("msg", "Foto do aluno não encontrada.");
        return new JSONObject().put("ret", 1).put("msg", "Aula iniciada.")
                .put("tira_foto_meio", aula.optInt("tira_foto_meio"))
                .put("criterios", dados.getJSONArray("criterios"))
                .put("comportamentos", dados.getJSONArray("comportamentos"))
                .put("infracoes", dados.getJSONArray("infracoes"));
    }

    /** ret 1 quando a aula existe e toda url de foto não vazia (chaves e capturas[].url) está no S3. */
    private static JSONObject validaFotos(JSONObject pedido, String... chaves) throws Exception {
        if (pedido == null || aula(pedido.optString("id")) == null)
            return new JSONObject().put("ret", 0).put("msg", "Aula não encontrada.");
        List<String> urls = new ArrayList<>();
        for (String c : chaves) urls.add(pedido.optString(c));
        JSONArray capturas = pedido.optJSONArray("capturas");
        for (int i = 0; capturas != null && i < capturas.length(); i++)
            urls.add(capturas.getJSONObject(i).optString("url"));
        for (String url : urls) {
            if (!url.isEmpty() && !existe(url))
                return new JSONObject().put("ret", 0).put("msg", "Foto não encontrada: " + url);
        }
        return new JSONObject().put("ret", 1);
    }

    private static JSONObject usuario(String nome) throws Exception {
        JSONArray us = dados.getJSONArray("usuarios");
        for (int i = 0; i < us.length(); i++)
            if (us.getJSONObject(i).optString("usuario").equals(nome)) return us.getJSONObject(i);
        return null;
    }

    private static JSONObject aula(String id) throws Exception {
        JSONArray aulas = dados.getJSONArray("aulas");
        for (int i = 0; i < aulas.length(); i++)
            if (aulas.getJSONObject(i).optString("id_aula").equals(id)) return aulas.getJSONObject(i);
        return null;
    }

    /** Aceita a url completa (".../example-bucket/<chave>") ou só a chave. */
    private static boolean existe(String url) throws Exception {
        if (url == null || url.isEmpty()) return false;
        int i = url.indexOf(BUCKET + "/");
        File f = arquivo(i >= 0 ? url.substring(i + BUCKET.length() + 1) : url);
        return f != null && f.isFile();
    }

    private static void responde(HttpExchange ex, int codigo, Object json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        ex.getResponseBody().write(b);
    }

    // ---------------------------------------------------------------- S3

    private static void s3(HttpExchange ex, String host) throws Exception {
        String caminho = ex.getRequestURI().getPath();
        String chave;
        // Like S3, this accepts both virtual-hosted and path-style addressing, but a request for
        // the bucket itself ends with an empty key and gets 404 here, where S3 would list the
        // bucket's objects.
        if (host.startsWith(BUCKET + ".")) chave = caminho.substring(1);
        else if (caminho.startsWith("/" + BUCKET + "/")) chave = caminho.substring(BUCKET.length() + 2);
        else chave = "";
        File f = arquivo(chave);
        String metodo = ex.getRequestMethod();
        if (f == null || chave.isEmpty()) {
            // Unlike S3, which sends an XML error document such as NoSuchKey, error responses here
            // carry no body.
            ex.sendResponseHeaders(404, -1);
        } else if (metodo.equals("PUT")) {
            String aut = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            // Only the access key named in the Authorization header is checked and the signature
            // is never verified, unlike S3, which rejects a request whose SigV4 signature does not
            // match.
            if (!aut.contains("Credential=CHAVE_STUB/")) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            byte[] corpo = ex.getRequestBody().readAllBytes();
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            // Streaming uploads are unwrapped without checking each chunk signature, unlike S3,
            // which verifies them.
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(sha)) corpo = decodificaBlocos(corpo);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), corpo);
            // Como numa rede de verdade o envio leva um tempo: as tarefas do app só ligam o
            // ouvinte ao envio depois de começá-lo, e um fim imediato passaria sem aviso.
            Thread.sleep(200);
            ex.getResponseHeaders().set("ETag", etag(corpo));
            ex.sendResponseHeaders(200, -1);
        } else if (metodo.equals("GET") || metodo.equals("HEAD")) {
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] b = Files.readAllBytes(f.toPath());
            ex.getResponseHeaders().set("ETag", etag(b));
            if (metodo.equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                // Any Range header is ignored and the whole object comes back with 200, whereas S3
                // answers a range request with 206 and only the requested bytes.
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
            }
        } else {
            // DELETE and every other method besides PUT, GET and HEAD get 405, while S3 supports
            // deleting objects.
            ex.sendResponseHeaders(405, -1);
        }
    }

    /** Arquivo da chave dentro da pasta do S3; null se a chave escapar da pasta. */
    private static File arquivo(String chave) throws Exception {
        File f = new File(pastaS3, chave).getCanonicalFile();
        return f.toPath().startsWith(pastaS3.toPath()) ? f : null;
    }

    /** Corpo "aws-chunked": <tamanho hex>;chunk-signature=..\r\n<dados>\r\n ... 0;chunk-signature=..\r\n\r\n */
    static byte[] decodificaBlocos(byte[] b) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        int p = 0;
        while (p < b.length) {
            int fim = p;
            while (fim + 1 < b.length && !(b[fim] == '\r' && b[fim + 1] == '\n')) fim++;
            String cabecalho = new String(b, p, fim - p, StandardCharsets.US_ASCII);
            int tam = Integer.parseInt(cabecalho.split(";")[0].trim(), 16);
            if (tam == 0) break;
            saida.write(b, fim + 2, tam);
            p = fim + 2 + tam + 2;
        }
        return saida.toByteArray();
    }

    private static String etag(byte[] b) throws Exception {
        return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)) + "\"";
    }
}
