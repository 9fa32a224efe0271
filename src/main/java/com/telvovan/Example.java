/*
 * Command-line demo that builds a user context from its arguments and hands it to a client through
 * a provider. It then prints the active state and version of every flag the endpoint lists, plus
 * one unlisted name. Finally it sends tracking events through a sender that shares the client's
 * HTTP client and base URL.
 */
package com.telvovan;

import com.telvovan.endpoints.FeatureFlagsEndpoint;
import com.telvovan.modules.segmentation.entities.DefaultTelvovanUserContext;
import com.telvovan.modules.segmentation.services.DefaultTelvovanUserContextProvider;
import com.telvovan.modules.tracking.services.EventTrackingService;
import com.telvovan.modules.tracking.services.TrackingEventsSender;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Asks the API which flags the user is in, reports that usage, and tracks two events.
 * Arguments: API URL, API key, user id, then custom attributes as name=value
 */
public class Example {

    public static void main(String[] args) throws InvalidApiKeyException {
        Map<String, Object> customAttributes = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            // The split limit of 2 keeps any further '=' in the value, so "tag=a=b" gives the name
            // "tag" and the value "a=b".
            String[] attribute = args[i].split("=", 2);
            // Every attribute argument needs an '=', because split returns a single element when
            // there is none.
            customAttributes.put(attribute[0], attribute[1]);
        }
        // The user id comes from the third argument, and a new random UUID is made as the second
        // context value on each run.
        DefaultTelvovanUserContext userContext = new DefaultTelvovanUserContext(args[2], UUID.randomUUID().toString(), "127.0.0.1", customAttributes);
        // Flags cached for 5 minutes; analytics on, sent at every isActive call (an interval of 0 minutes)
        Telvovan telvovan = new Telvovan(args[0], args[1], new DefaultTelvovanUserContextProvider(userContext), 5, true, 0);

        FeatureFlagsEndpoint featureFlagsEndpoint = new FeatureFlagsEndpoint(telvovan);
        for (String featureName : featureFlagsEndpoint.all().keySet()) {
            printFeatureFlag(featureFlagsEndpoint, featureName);
        }
        // A name outside the listed flags, so the output also shows what the endpoint reports for
        // an unknown flag.
        printFeatureFlag(featureFlagsEndpoint, "no-such-flag");

        EventTrackingService eventTrackingService = new EventTrackingService(new TrackingEventsSender(telvovan.getHttpClient(), telvovan.getBaseUrl()), true);
        eventTrackingService.register("app", "example");
        eventTrackingService.track("product_viewed", Map.of("product", "book", "price", 12));
        eventTrackingService.track("checkout_started", Map.of("items", 1));
        eventTrackingService.addPerson(userContext);
        eventTrackingService.flush();
    }

    private static void printFeatureFlag(FeatureFlagsEndpoint featureFlagsEndpoint, String featureName) throws InvalidApiKeyException {
        // Java evaluates the concatenation left to right, so isActive is called before version for
        // each flag.
        System.out.println(featureName + ": active=" + featureFlagsEndpoint.isActive(featureName) + " version=" + featureFlagsEndpoint.version(featureName));
    }
}
