/*
 * Serializes tracking events and person records to JSON and POSTs them to the track and people
 * paths under a base URL using a supplied Apache HttpClient. Each send method builds its body,
 * executes one request, drains the response entity, and treats any status other than 200 as
 * failure. Every failure, whether from JSON building, I/O or the status check, surfaces as that
 * method's own checked exception carrying the underlying message.
 */
package com.telvovan.modules.tracking.services;

import com.telvovan.modules.tracking.entities.Person;
import com.telvovan.modules.tracking.entities.TrackingEvent;
import com.telvovan.modules.tracking.exceptions.CantSendPeopleToServerException;
import com.telvovan.modules.tracking.exceptions.CantSendTrackingEventsToServerException;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingEventsSender {

    private final HttpClient httpClient;

    private final String baseUrl;

    public TrackingEventsSender(HttpClient httpClient, String baseUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
    }

    public void sendTrackingEvents(List<TrackingEvent> trackingEventList) throws CantSendTrackingEventsToServerException {
        try {
            JSONArray trackingEventsJson = new JSONArray();
            // Each event becomes an object with "event" and "properties" keys; org.json converts
            // the property map into a nested object.
            trackingEventList.forEach(trackingEvent -> trackingEventsJson.put(new JSONObject().put("event", trackingEvent.eventName()).put("properties", trackingEvent.properties())));
            StringEntity requestEntity = new StringEntity(trackingEventsJson.toString(), ContentType.APPLICATION_JSON);
            // baseUrl is joined directly with "/track", so a trailing slash on it yields a doubled
            // slash in the path.
            HttpPost postMethod = new HttpPost(this.baseUrl + "/track");
            postMethod.setEntity(requestEntity);
            HttpResponse response = httpClient.execute(postMethod);
            // Consuming the entity releases the connection back to the client before the status is
            // checked.
            EntityUtils.consume(response.getEntity());

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CantSendTrackingEventsToServerException("Error sending Tracking Events to the API");
            }
        } catch (Exception e) {
            // Wraps every failure, including the status exception thrown just above, keeping only
            // its message.
            throw new CantSendTrackingEventsToServerException(e.getMessage());
        }
    }

    public void sendPeople(Map<String, Person> people) throws CantSendPeopleToServerException {
        try {
            JSONObject peopleJson = new JSONObject();
            // People are sent as one object keyed by distinct id, each value being that person's
            // property map.
            people.forEach((distinctId, person) -> peopleJson.put(distinctId, person.properties()));
            StringEntity requestEntity = new StringEntity(peopleJson.toString(), ContentType.APPLICATION_JSON);
            HttpPost postMethod = new HttpPost(this.baseUrl + "/people");
            postMethod.setEntity(requestEntity);
            HttpResponse response = httpClient.execute(postMethod);
            EntityUtils.consume(response.getEntity());

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new CantSendTrackingEventsToServerException("Error sending Tracking Events to the API");
            }
        } catch (Exception e) {
            // The non-200 exception thrown above is caught here too, so callers always receive
            // CantSendPeopleToServerException.
            throw new CantSendPeopleToServerException(e.getMessage());
        }
    }
}
