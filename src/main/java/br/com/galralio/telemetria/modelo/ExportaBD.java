/*
 * Describes a database export: its local path, its name and a remote URL, plus a flag for whether
 * it was sent to S3. setUrl prefixes values not already under a fixed base and raises that flag,
 * so the flag can turn true without setEnviadoParaS3 being called.
 */
package br.com.galralio.telemetria.modelo;

import java.io.Serializable;

public class ExportaBD implements Serializable {
    private static final String URL_S3 = "https://s3-sa-east-1.amazonaws.com/example-bucket";

    public boolean isEnviadoParaS3() {
        return enviadoParaS3;
    }

    public void setEnviadoParaS3(boolean enviadoParaS3) {
        this.enviadoParaS3 = enviadoParaS3;
    }

    private boolean enviadoParaS3;
    private Long id;
    private String bdPath;
    private String bdName;

    private String nomeDoArquivo;

    private String url;

    public String getBDPath() {
        return bdPath;
    }

    public void setBDPath(String bdPath) {
        this.bdPath = bdPath;
    }

    public String getBDName(){
        return bdName;
    }
    public void setBDName(String bdName){
        this.bdName = bdName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Only a non-null value that does not contain the base is prefixed and sets enviadoParaS3;
        // null or an already-prefixed value is kept unchanged and the flag stays as it was.
        if (url != null && !url.contains(URL_S3)) {
            this.url = URL_S3 + url;
            enviadoParaS3 = true;
        } else {
            this.url = url;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
