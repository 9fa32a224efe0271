/*
 * Posts a closed analytics bucket as JSON to "/analytics" on the given base URL. Any non-200 reply
 * or failure surfaces as CantSendAnalyticsToServerException.
 */
package com.telvovan.modules.analytics.services;

import com.telvovan.modules.analytics.entities.AnalyticsBucket;
import com.telvovan.modules.analytics.exceptions.CantSendAnalyticsToServerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class AnalyticsSender {
    private final HttpClient httpClient;
    private final String baseUrl;

    public AnalyticsSender(HttpClient httpClient, String baseUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
    }

    public void sendAnalyticsBucket(AnalyticsBucket analyticsBucket) throws CantSendAnalyticsToServerException {
        // Only closed buckets may be sent, so the payload always carries an end time.
        if (! analyticsBucket.isClosed()) {
            throw new CantSendAnalyticsToServerException("Can't send an open bucket to the API");
        }
        try {
            StringEntity requestEntity = new StringEntity(analyticsBucket.jsonSerialize().toString(), ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(this.baseUrl + "/analytics");
            httpPost.setEntity(requestEntity);
            HttpResponse httpResponse = this.httpClient.execute(httpPost);
            // The body is consumed before the status check so the connection is released on both
            // paths.
            EntityUtils.consume(httpResponse.getEntity());
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new CantSendAnalyticsToServerException("Error sending Analytics to the API");
            }
        } catch (Exception exception) {
            throw new CantSendAnalyticsToServerException(exception.getMessage());
        }
    }
}
