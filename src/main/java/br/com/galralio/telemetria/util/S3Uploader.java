/*
 * Uploads local files to one fixed S3 bucket. The constructor builds a TransferUtility over an S3
 * client in sa-east-1, using the credentials provider of the AWSMobileClient singleton. Each
 * upload call starts one transfer and returns its TransferObserver, which the caller uses to
 * follow progress and outcome.
 */
package br.com.galralio.telemetria.util;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

/**
 * Envia arquivos ao bucket do S3 com as credenciais do AWSMobileClient.
 */
public class S3Uploader {

    private static final String BUCKET = "example-bucket";

    private final TransferUtility transferUtility;

    public S3Uploader(Context context) {
        AmazonS3Client s3 = new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider(),
                Region.getRegion(Regions.SA_EAST_1));
        // The application context is used so the utility does not keep a reference to the calling
        // activity.
        transferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(s3)
                .build();
    }

    /**
     * Envia o arquivo do caminho para pasta/nomeDoArquivo no bucket.
     */
    public TransferObserver upload(String caminho, String pasta, String nomeDoArquivo) {
        // The key is pasta and nomeDoArquivo joined by a slash; for example pasta "aula/101" and
        // name "x.jpg" give "aula/101/x.jpg".
        return transferUtility.upload(BUCKET, pasta + "/" + nomeDoArquivo, new File(caminho));
    }
}
