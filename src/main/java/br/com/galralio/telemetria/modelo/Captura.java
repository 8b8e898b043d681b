/*
 * Describes one stored photo: its type, file name, local image path, remote URL, upload flag,
 * capture type and hash. The image path accessors map null to an empty string, so neither ever
 * returns null. setUrl turns a value not yet under a fixed S3 base into a full address and marks
 * the capture as uploaded.
 */
package br.com.galralio.telemetria.modelo;

import br.com.galralio.telemetria.camera.TipoFoto;

import java.io.Serializable;

public class Captura implements Serializable {

    private Long id;
    private TipoFoto tipoFoto;
    private String nomeDoArquivo;
    private String url;
    /**
     * Starts as the empty string instead of null, and setImagemPath maps null the same way.
     */
    private String imagemPath = "";
    private boolean enviadaParaS3;
    private int tipoCaptura;
    private String hash;

    private static final String URL_S3 = "https://s3-sa-east-1.amazonaws.com/example-bucket/";

    public String getImagemPath() {
        return imagemPath == null ? "" : imagemPath;
    }

    public void setImagemPath(String imagemPath) {
        this.imagemPath = imagemPath == null ? "" : imagemPath;
    }

    public TipoFoto getTipoFoto() {
        return tipoFoto;
    }

    public void setTipoFoto(TipoFoto tipoFoto) {
        this.tipoFoto = tipoFoto;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // A non-null value lacking the base, such as foto.jpg, is stored as the base followed by
        // foto.jpg and sets enviadaParaS3. A value that already contains the base, or null, is
        // stored as given and leaves the flag alone. This method never clears the flag.
        if (url != null && !url.contains(URL_S3)) {
            this.url = URL_S3 + url;
            enviadaParaS3 = true;
        } else {
            this.url = url;
        }
    }

    public boolean isEnviadaParaS3() {
        return enviadaParaS3;
    }

    public void setEnviadaParaS3(boolean enviadaParaS3) {
        this.enviadaParaS3 = enviadaParaS3;
    }

    public String getNomeDoArquivo() {
        return nomeDoArquivo;
    }

    public void setNomeDoArquivo(String nomeDoArquivo) {
        this.nomeDoArquivo = nomeDoArquivo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTipoCaptura() {
        return tipoCaptura;
    }

    public void setTipoCaptura(int tipoCaptura) {
        this.tipoCaptura = tipoCaptura;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
