package pl.telrobex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    @Test
    void heartbeatReplyIsParsedWithFallbacksAndCodeRules() {
        ApiClient.HeartbeatReply r = ApiClient.parseHeartbeat(
                "{\"serverSlug\":\"s\",\"voteUrl\":\"https://v.example\",\"heartbeatSec\":7200,\"pollSec\":-5,\"verifyCode\":\"lob-ab12\"}");
        assertEquals(new ApiClient.HeartbeatReply("s", "https://v.example", 3600, 0, false, "lob-ab12"), r);
        assertNull(ApiClient.parseHeartbeat("{\"ok\":true,\"verifyCode\":\"LOB-AB12\"}").verifyCode());
        r = ApiClient.parseHeartbeat("{\"heartbeatInterval\":90,\"heartbeatSec\":30,\"verified\":true,\"verifyCode\":\"lob-ab12\"}");
        assertEquals(90, r.heartbeatInterval());
        assertTrue(r.verified());
        assertNull(r.verifyCode());
        ApiException e = assertThrows(ApiException.class, () -> ApiClient.parseHeartbeat("{\"ok\":false}"));
        assertEquals(ApiException.Kind.BAD_RESPONSE, e.kind());
        e = assertThrows(ApiException.class, () -> ApiClient.parseHeartbeat("<html>502</html>"));
        assertEquals(ApiException.Kind.BAD_RESPONSE, e.kind());
        assertTrue(e.getMessage().startsWith("niepoprawny JSON z listy: "));
    }

    @Test
    void votesAreParsedWithAlternativeKeysAndLimits() {
        List<ApiClient.RemoteVote> v = ApiClient.parseVotes("{\"votes\":[1,"
                + "{\"id\":\"a\",\"nick\":\"Steve\",\"createdAt\":\"2026-01-01T00:00:00Z\",\"serviceName\":\"s\"},"
                + "{\"id\":42,\"username\":\"Alex\",\"createdAt\":\"zle\",\"votedAt\":1700000000},"
                + "{\"id\":true,\"nick\":\"X\"}]}");
        assertEquals(List.of(new ApiClient.RemoteVote("a", "Steve", 1767225600000L, "s"),
                new ApiClient.RemoteVote("42", "Alex", 1700000000000L, null),
                new ApiClient.RemoteVote(null, "X", 0, null)), v);
        assertEquals(ApiClient.MAX_VOTES_PER_RESPONSE,
                ApiClient.parseVotes("{\"votes\":[" + "{},".repeat(250) + "{}]}").size());
        assertEquals(ApiException.Kind.BAD_RESPONSE,
                assertThrows(ApiException.class, () -> ApiClient.parseVotes("{\"votes\":{}}")).kind());
    }

    @Test
    void timesAndRetryAfterAreDecoded() {
        assertEquals(1767225600000L, ApiClient.parseTime("2026-01-01T02:00:00+02:00"));
        assertEquals(1767225600000L, ApiClient.parseTime(1767225600000L));
        assertEquals(0, ApiClient.parseTime(-1L));
        assertEquals(0, ApiClient.parseTime(1.5));
        assertEquals(120, ApiClient.parseRetryAfter(" 120 ", 0));
        assertEquals(0, ApiClient.parseRetryAfter("-3", 0));
        assertEquals(86400, ApiClient.parseRetryAfter("999999", 0));
        assertEquals(2, ApiClient.parseRetryAfter("Thu, 01 Jan 1970 00:00:03 GMT", 1500));
        assertEquals(0, ApiClient.parseRetryAfter("Thu, 01 Jan 1970 00:00:03 GMT", 9000));
        assertEquals(0, ApiClient.parseRetryAfter("jutro", 0));
    }
}
