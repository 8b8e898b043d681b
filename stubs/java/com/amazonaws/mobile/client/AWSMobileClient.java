/*
 * Stand-in do AWSMobileClient para este build: o cliente real obtém as credenciais no Cognito, um
 * serviço de login que não existe aqui. Este entrega as credenciais fixas que o S3 de teste
 * (stubs/server) aceita. Só os membros que o aplicativo chama.
 */
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;

public class AWSMobileClient {

    private static final AWSMobileClient INSTANCIA = new AWSMobileClient();

    private final AWSCredentialsProvider credenciais =
            new StaticCredentialsProvider(new BasicAWSCredentials("CHAVE_STUB", "SEGREDO_STUB"));

    public static AWSMobileClient getInstance() {
        return INSTANCIA;
    }

    public Inicializacao initialize(Context context) {
        return new Inicializacao();
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credenciais;
    }

    public static class Inicializacao {
        public void execute() {
        }
    }
}
