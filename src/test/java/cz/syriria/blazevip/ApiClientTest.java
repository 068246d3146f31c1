/*
 * Tests ApiClient in two ways. The static parsers get hand-written JSON bodies. The request
 * methods talk to a FakeApi on loopback that answers each endpoint with a fixed status,
 * Retry-After header and body. JUnit makes a new instance for each test method, so the constructor
 * gives every test its own server and client, and stop closes that server afterwards. Single
 * quotes in the bodies stand for double quotes.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    private final FakeApi fake;
    private final ApiClient client;

    ApiClientTest() throws IOException {
        fake = new FakeApi();
        // The answers below match only if the client sends its requests under /api/plugin/v1/, the
        // prefix FakeApi strips from each path.
        client = new ApiClient(fake.url() + "/", "t", Duration.ofSeconds(5), "1.0.0");
    }

    @AfterEach
    void stop() {
        fake.close();
    }

    @Test
    void parseClaimResponseSkipsAndFlagsBadRows() {
        // Of the five rows, three are dropped and counted: the one whose deliveryId is blank, the
        // one with no claimToken, and the bare number 3. Rows with bad commands or actions are
        // kept but carry a problem text.
        ApiClient.ClaimResult r = ApiClient.parseClaimResponse(("{'deliveries': ["
                + "{'deliveryId': 'a', 'claimToken': 'c', 'type': 'GRANT_VIP', 'attempt': 2, 'payload': {'playerName': 'Steve', 'commands': ['say 1', 5, 'say 2'],"
                + " 'actions': [{'type': 'LUCKPERMS_GROUP_ADD', 'group': 7, 'expiresAt': null}, 'x']}},"
                + "{'deliveryId': ' ', 'claimToken': 'c'}, {'deliveryId': 'b'}, 3,"
                + "{'deliveryId': 'c', 'claimToken': 'c', 'payload': {'commands': 'say 1'}}],"
                + " 'plugin': {'latestVersion': '1.1', 'outdated': true}}").replace('\'', '"'));
        assertEquals(3, r.skipped());
        ApiClient.Delivery a = r.deliveries().get(0);
        // The non-string entry 5 is left out of commands, but the problem is still recorded, and
        // DeliveryValidator refuses any delivery that has one.
        assertEquals(List.of("say 1", "say 2"), a.commands());
        assertEquals("payload.commands contains a non-string entry", a.payloadProblem());
        assertEquals("action.group is not a string", a.actions().get(0).problem());
        // An explicit null expiresAt still counts as present, so hasExpiresAt can tell it apart
        // from a missing key.
        assertTrue(a.actions().get(0).hasExpiresAt());
        assertEquals("action is not a JSON object", a.actions().get(1).problem());
        // Index 1 is the row with deliveryId c, because the dropped rows leave no gap in the list.
        assertEquals("payload.commands is not an array", r.deliveries().get(1).payloadProblem());
        assertEquals(true, r.plugin().outdated());
    }

    @Test
    void parseRedeemResponseSanitisesAndFallsBack() {
        // The message is trimmed and its line break becomes a space. code is null because an ok
        // answer carries no code, even when the body has one.
        ApiClient.RedeemResult ok = ApiClient.parseRedeemResponse("{\"ok\":true,\"code\":\"X\",\"orderNumber\":\"7\",\"message\":\" a\\nb \"}");
        assertEquals("a b", ok.message());
        assertNull(ok.code());
        assertEquals("7", ok.orderNumber());
        // A message that is not a string falls back to the generic success text.
        assertEquals(ApiClient.REDEEM_GENERIC_OK, ApiClient.parseRedeemResponse("{\"ok\":true,\"message\":5}").message());
        // ok must be the JSON boolean true, so the string "true" counts as failure. The
        // 300-character message is cut to 256.
        ApiClient.RedeemResult bad = ApiClient.parseRedeemResponse("{\"ok\":\"true\",\"code\":\"USED\",\"message\":\"" + "m".repeat(300) + "\"}");
        assertFalse(bad.ok());
        assertEquals("USED", bad.code());
        assertEquals(256, bad.message().length());
        // A body that is not JSON gets the generic error text.
        assertEquals(ApiClient.REDEEM_GENERIC_ERROR, ApiClient.parseRedeemResponse("<html>").message());
    }

    @Test
    void claimStatusesBecomeTheirExceptions() throws Exception {
        fake.answer("deliveries/claim", 401, null, "{}");
        assertThrows(ApiClient.InvalidTokenException.class, () -> client.claimDeliveries(1));
        // 403 becomes InsufficientScopeException only when the body's code is INSUFFICIENT_SCOPE.
        // Any other 403 stays a plain IOException.
        fake.answer("deliveries/claim", 403, null, "{'code': 'INSUFFICIENT_SCOPE'}");
        assertThrows(ApiClient.InsufficientScopeException.class, () -> client.claimDeliveries(1));
        fake.answer("deliveries/claim", 403, null, "{'code': 'FORBIDDEN'}");
        IOException other = assertThrows(IOException.class, () -> client.claimDeliveries(1));
        assertFalse(other instanceof ApiClient.InsufficientScopeException);
        // On 426 the body's minimumSupportedVersion is carried on the exception.
        fake.answer("deliveries/claim", 426, null, "{'minimumSupportedVersion': '2.0'}");
        assertEquals("2.0", assertThrows(ApiClient.PluginUnsupportedException.class,
                () -> client.claimDeliveries(1)).minimumSupportedVersion);
        // Each pair is a Retry-After header and the seconds expected. 7200 is capped to 3600 and 0
        // is raised to 1. A missing header or an HTTP-date header falls back to 60.
        for (String[] retry : new String[][]{{"7200", "3600"}, {"0", "1"}, {null, "60"}, {"Wed, 21 Oct 2026 07:28:00 GMT", "60"}}) {
            fake.answer("deliveries/claim", 429, retry[0], "{}");
            assertEquals(Integer.parseInt(retry[1]), assertThrows(ApiClient.RateLimitedException.class,
                    () -> client.claimDeliveries(1)).retryAfterSeconds);
        }
    }

    @Test
    void ackAndRedeemStatuses() throws Exception {
        // 409 and 404 both lead to DISCARD. 409 keeps the status from the body, while 404 reports
        // NOT_FOUND whatever the body says.
        fake.answer("deliveries/ack", 409, null, "{'status': 'ALREADY_PROCESSED'}");
        assertEquals(new ApiClient.AckResult(ApiClient.AckOutcome.DISCARD, "ALREADY_PROCESSED"),
                client.ack("d", "c", true, null, null, false));
        fake.answer("deliveries/ack", 404, null, "{'status': 'X'}");
        assertEquals(new ApiClient.AckResult(ApiClient.AckOutcome.DISCARD, "NOT_FOUND"),
                client.ack("d", "c", true, null, null, false));
        // A 200 whose body is not JSON still counts as ACCEPTED with status OK.
        fake.answer("deliveries/ack", 200, null, "not json");
        assertEquals(new ApiClient.AckResult(ApiClient.AckOutcome.ACCEPTED, "OK"),
                client.ack("d", "c", true, null, null, false));
        // A 500 is thrown as an IOException and not turned into an AckOutcome.
        fake.answer("deliveries/ack", 500, null, "{}");
        assertThrows(IOException.class, () -> client.ack("d", "c", true, null, null, false));
        // Redeem turns a 429 into a failed RedeemResult with code RATE_LIMITED, the server's
        // message and no order number, instead of throwing.
        fake.answer("redeem", 429, "5", "{'message': 'Zpomal.'}");
        assertEquals(new ApiClient.RedeemResult(false, "RATE_LIMITED", "Zpomal.", null), client.redeem("A", "Steve", "MC_NAME"));
    }
}
