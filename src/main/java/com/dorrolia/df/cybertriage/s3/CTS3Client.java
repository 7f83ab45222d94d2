package com.dorrolia.df.cybertriage.s3;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.httpclient.CTHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.CredentialsProvider;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.TlsKeyManagersProvider;
import software.amazon.awssdk.http.TlsTrustManagersProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class CTS3Client {
   
    private final CTS3ClientConfig s3ClientConfig;
    private final AwsCredentials s3credentials;
    
    public CTS3Client(CTS3ClientConfig clientConfig) {
        this.s3ClientConfig = clientConfig;
        // Credentials are fixed here, so later changes to the config's values are not picked up.
        // The session token is optional in the dialog: without one the keys are used alone.
        this.s3credentials = s3ClientConfig.getSessionToken().isBlank()
                ? AwsBasicCredentials.create(s3ClientConfig.getAccessKeyID(), s3ClientConfig.getAccessKey())
                : AwsSessionCredentials.create(
               s3ClientConfig.getAccessKeyID(), s3ClientConfig.getAccessKey(), s3ClientConfig.getSessionToken());   
    }
           
     /**
      * Validates the S3 configuration by listing the buckets, creating the
      * configured bucket if it is missing and uploading a test file to it.
      *
      * @return true if it the configuration is valid
      * @throws CTBaseException if the test file cannot be written locally or an S3 call fails
      */
    public boolean validateConfigAndInitializeBucket() throws CTBaseException {
        
        S3Client s3client;
        try {
            SdkHttpClient httpClient = getSdkHttpClient();
            //Build the S3 client
            S3ClientBuilder s3ClientBuilder = S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(s3credentials))
                    .region(Region.of(this.s3ClientConfig.getRegion()))
                    .httpClient(httpClient);
            // The endpoint must not be null. Empty keeps the SDK's regional default, and any other
            // value sends requests to that URI instead.
            if (!this.s3ClientConfig.getEndPointURL().isEmpty()) {
                s3ClientBuilder = s3ClientBuilder.endpointOverride(URI.create(this.s3ClientConfig.getEndPointURL()));
            }   
            s3client = s3ClientBuilder.build();
            
            //Check if the bucket exists and if not then create the bucket
            ListBucketsRequest listBucketsRequest = ListBucketsRequest.builder().build();
            //The credentials needs the privilege to list buckets otherwise exception will be thrown
            ListBucketsResponse listBucketsResponse = s3client.listBuckets(listBucketsRequest); 
            // Bucket names are matched ignoring case.
            boolean doesBucketExist = listBucketsResponse.buckets().stream()
                    .anyMatch(bucket -> bucket.name().equalsIgnoreCase(this.s3ClientConfig.getBucket()));   
            if (!doesBucketExist) {
               CreateBucketRequest createBucketRequest = CreateBucketRequest.builder()
                        .bucket(this.s3ClientConfig.getBucket())
                        .build();
                s3client.createBucket(createBucketRequest);   
            }
           
            //Create a temp file locally and try uploading it to S3
            String tempDirPath = LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + File.separator + "var" + File.separator + "temp" + File.separator + "s3configtest";
            String tempFilePathname = tempDirPath + File.separator + "CyberTriageS3Testfile"; // The same test file name is reused, so it gets overwritten in S3
            File tempFile = new File(tempFilePathname);

            try {
                // Commons IO creates the missing parent directories before writing.
                FileUtils.writeStringToFile(tempFile, "CyberTraige S3 Test file.\n", Charset.forName("utf-8"));
            } catch (IOException ex) {
                throw new CTBaseException("Failed to create a temp file locally.", ex);
            }
            // The object key is fixed, so every validation overwrites the same object in the
            // bucket.
            PutObjectRequest objectRequest = PutObjectRequest.builder()
                    .bucket(this.s3ClientConfig.getBucket())
                    .key("CyberTriageS3Testfile")
                    .build();
            // Upload to S3 using S3Client.putObject
           s3client.putObject(objectRequest, RequestBody.fromFile(tempFile));

            try {
                // The whole s3configtest directory is removed. A failed delete is ignored, and
                // validation still succeeds after a successful upload.
                FileUtils.forceDelete(new File(tempDirPath));
            } catch (IOException ex) {                                   
            }
        }
        catch (S3Exception ex) {
            throw new CTBaseException(ex.getMessage(), ex);
        }
        catch (SdkException ex) {
            throw new CTBaseException(ex.getMessage(), ex);
        }
        // Only true is ever returned; every failure surfaces as CTBaseException.
        return true;      
     }

    /**
     * Build the SdkHttpClient using the proxy information and credentials
     * @return SdkHttpClient instance
     */
    private SdkHttpClient getSdkHttpClient() {
        RuntimeConfig runtimeConfig = LocalRuntimeConfigMgr.getRuntimeConfig();
        ProxyConfiguration.Builder proxyConfigBuilder;
        CredentialsProvider proxyCredsProvider;
        ApacheHttpClient.Builder apacheHttpClientBuilder;

        // SYSTEM and MANUAL both use the host and port from connection settings. JVM proxy system
        // properties are ignored.
        switch (runtimeConfig.getConnectionSettings().getProxyChoice()) {          
        case SYSTEM:
        case MANUAL:
            String proxyScheme = "http";
            String proxyHostname = runtimeConfig.getConnectionSettings().getProxyHost();
            int proxyPort = runtimeConfig.getConnectionSettings().getProxyPort();
            String proxyEndpoint = String.format("%s://%s:%d", proxyScheme, proxyHostname, proxyPort);
   
            proxyConfigBuilder = ProxyConfiguration.builder()
                    .useSystemPropertyValues(false)
                    .endpoint(URI.create(proxyEndpoint));

            proxyCredsProvider = CTHttpClient.getProxyCredentialsProvider();
            // The application's TLS key and trust managers are installed only on this proxied
            // path. The default path keeps the SDK's own.
            TlsKeyManagersProvider keyManagersProvider = new CTKeyManagersProvider();
            TlsTrustManagersProvider trustManagersProvider = new CTTrustManagersProvider();

            apacheHttpClientBuilder = ApacheHttpClient.builder()
                    .tlsKeyManagersProvider(keyManagersProvider)
                    .tlsTrustManagersProvider(trustManagersProvider)
                    .proxyConfiguration(proxyConfigBuilder.build());

            // Proxy authentication is added only when a credentials provider exists.
            if (!Objects.isNull(proxyCredsProvider)) {
                apacheHttpClientBuilder = apacheHttpClientBuilder.credentialsProvider(proxyCredsProvider);
            }
            return apacheHttpClientBuilder.build();

        default:
            // With no proxy chosen, JVM proxy properties are still ignored, so connections go
            // direct.
            proxyConfigBuilder = ProxyConfiguration.builder()
                    .useSystemPropertyValues(Boolean.FALSE);
            return ApacheHttpClient.builder().proxyConfiguration(proxyConfigBuilder.build()).build();
        }

    }
}
