/*
 * Each test signs in as admin first. The HTTP tests check the status and JSON body of each
 * operation, while the tests that call the service directly cover the list query suffixes and
 * optimistic locking. Each test uses its own authority prefix, so that totals count only its own
 * rows.
 */
package com.ixvoria.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.service.account.AuthorityService;
import com.ixvoria.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The generic CRUD of BaseController and BaseService through the example's /authorities.
 */
public class AuthorityCrudTest extends ExampleTestBase {

    @Autowired
    private AuthorityService service;

    /**
     * A fresh admin token for each test, set by signIn.
     */
    private String token;

    @Before
    public void signIn() throws Exception {
        token = adminToken();
    }

    /**
     * Posts a form, requires 201, and returns the parsed body, which holds the new id.
     */
    private JsonNode create(String authority, String description) throws Exception {
        ResponseEntity<String> created = call(HttpMethod.POST, "/authorities", token, form("authority", authority, "description", description));
        assertEquals(created.getBody(), 201, created.getStatusCodeValue());
        return json(created.getBody());
    }

    private JsonNode list(String query) throws Exception {
        ResponseEntity<String> page = call(HttpMethod.GET, "/authorities?" + query, token, null);
        assertEquals(200, page.getStatusCodeValue());
        return json(page.getBody());
    }

    /**
     * Checks both the HTTP status and the statusCode field that the error body carries.
     */
    private static void assertError(ResponseEntity<String> response, int status, int code) throws Exception {
        assertEquals(response.getBody(), status, response.getStatusCodeValue());
        assertEquals(code, json(response.getBody()).get("statusCode").asInt());
    }

    @Test
    public void createsFromAFormBody() throws Exception {
        JsonNode created = create("CRUD:NEW:C", "new one");
        assertTrue(created.get("id").asLong() > 0);
        assertEquals("CRUD:NEW:C", service.findOne(created.get("id").asLong()).getAuthority());
    }

    @Test
    public void listsAPageSortedAndFiltered() throws Exception {
        create("CRUD:PAGE:1", "p");
        create("CRUD:PAGE:2", "p");
        create("CRUD:PAGE:3", "p");
        // The filter keeps the three PAGE rows, sorted descending. The first page of size two
        // therefore holds 3 and 2, while total still counts all three.
        JsonNode page = list("authorityStart=CRUD:PAGE&sort=authority&order=desc&size=2&start=0");
        assertEquals(3, page.get("total").asInt());
        assertEquals(2, page.get("data").size());
        assertEquals("CRUD:PAGE:3", page.get("data").get(0).get("authority").asText());
        // start is a page index, not a row offset: page 1 of size 2 begins at the third row,
        // CRUD:PAGE:1.
        assertEquals("CRUD:PAGE:1", list("authorityStart=CRUD:PAGE&sort=authority&order=desc&size=2&start=1").get("data").get(0).get("authority").asText());
    }

    @Test
    public void getsOne() throws Exception {
        long id = create("CRUD:ONE:R", "one").get("id").asLong();
        ResponseEntity<String> one = call(HttpMethod.GET, "/authorities/" + id, token, null);
        assertEquals(200, one.getStatusCodeValue());
        assertEquals("CRUD:ONE:R", json(one.getBody()).get("authority").asText());
    }

    @Test
    public void modifiesAndSetsTheAuditFields() throws Exception {
        long id = create("CRUD:MOD:U", "before").get("id").asLong();
        // Only the description is sent, and the response is the saved row.
        ResponseEntity<String> modified = call(HttpMethod.PUT, "/authorities/" + id, token, form("description", "after"));
        assertEquals(200, modified.getStatusCodeValue());
        assertEquals("after", json(modified.getBody()).get("description").asText());

        JsonNode full = json(call(HttpMethod.GET, "/authorities/" + id + "?view=full", token, null).getBody());
        // The audit ids are the user_id claim of the token that made the change.
        long userId = payload(token).get("user_id").asLong();
        assertEquals(userId, full.get("creatorId").asLong());
        assertEquals(userId, full.get("modifierId").asLong());
        assertNotNull(full.get("createdDate").textValue());
        // The modified date must sort after the created date as text, and one modification after
        // the create leaves opVersion at 1.
        assertTrue(full.get("modifiedDate").asText().compareTo(full.get("createdDate").asText()) > 0);
        assertEquals(1, full.get("opVersion").asInt());
    }

    @Test
    public void deletesSoftly() throws Exception {
        long id = create("CRUD:DEL:D", "gone").get("id").asLong();
        assertEquals(200, call(HttpMethod.DELETE, "/authorities/" + id, token, null).getStatusCodeValue());
        // A plain list hides deleted rows; deleted=all shows the row again with its deleted flag
        // set.
        assertEquals(0, list("authority=CRUD:DEL:D").get("total").asInt());
        JsonNode all = list("authority=CRUD:DEL:D&deleted=all");
        assertEquals(1, all.get("total").asInt());
        assertTrue(all.get("data").get(0).get("deleted").asBoolean());
        // A second delete treats the soft-deleted row as missing and answers 404 with code 16.
        assertError(call(HttpMethod.DELETE, "/authorities/" + id, token, null), 404, 16);
    }

    @Test
    public void refusesMissingIdsBadParametersAndCallsWithoutToken() throws Exception {
        assertError(call(HttpMethod.GET, "/authorities/987654", token, null), 404, 16);
        // This uses the same code 16 as a missing GET, but modifying a missing id answers 400
        // rather than 404.
        assertError(call(HttpMethod.PUT, "/authorities/987654", token, form("description", "x")), 400, 16);
        // Unknown parameter names are refused with code 11, on both create and list.
        assertError(call(HttpMethod.POST, "/authorities", token, form("authority", "CRUD:BAD:C", "colour", "red")), 400, 11);
        assertError(call(HttpMethod.GET, "/authorities?colour=red", token, null), 400, 11);
        create("CRUD:DUP:C", "first");
        // A second row with an existing authority gives code 15, and a create without an authority
        // gives code 32.
        assertError(call(HttpMethod.POST, "/authorities", token, form("authority", "CRUD:DUP:C")), 400, 15);
        assertError(call(HttpMethod.POST, "/authorities", token, form("description", "no authority")), 400, 32);
        // Without a token the call answers 400 with code 22, not 401.
        assertError(call(HttpMethod.GET, "/authorities", null, null), 400, 22);
    }

    /**
     * Queries the service directly with alternating name and value arguments and sorts the names,
     * so the assertions don't depend on result order.
     */
    private List<String> query(Object... paras) {
        List<String> names = new ArrayList<>();
        for (Authority authority : service.findAllByProperties(ClientUtils.getPara(paras))) {
            names.add(authority.getAuthority());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void queryRulesOfTheListParameters() throws Exception {
        // Three rows, the last with a null description, to exercise null matching.
        for (String[] row : new String[][]{{"Q:A:1", "alpha"}, {"Q:B:2", "Beta"}, {"Q:C:3", null}}) {
            Authority authority = new Authority();
            authority.setAuthority(row[0]);
            authority.setDescription(row[1]);
            service.save(authority);
        }
        // Like matches a substring, and In takes a JSON array of values.
        assertEquals(Arrays.asList("Q:B:2"), query("authorityLike", "Q:B"));
        assertEquals(Arrays.asList("Q:A:1", "Q:C:3"), query("authorityIn", "[\"Q:A:1\",\"Q:C:3\"]"));
        assertEquals(Arrays.asList("Q:A:1", "Q:B:2"), query("authorityStart", "Q:", "authorityNotIn", "[\"Q:C:3\"]"));
        // NotLike excludes any row containing the text, and authorityStart keeps rows from other
        // tests out.
        assertEquals(Arrays.asList("Q:A:1", "Q:C:3"), query("authorityStart", "Q:", "authorityNotLike", ":B:"));
        assertEquals(Arrays.asList("Q:C:3"), query("authorityStart", "Q:", "authorityEnd", ":3"));
        assertEquals(Arrays.asList("Q:A:1", "Q:B:2"), query("authorityStart", "Q:", "authorityNotEnd", ":3"));
        assertEquals(Arrays.asList("Q:B:2", "Q:C:3"), query("authorityStart", "Q:", "authorityNotEqual", "Q:A:1"));
        // The text null stands for a missing value: NotEqual null keeps the two described rows,
        // and a plain null match finds only Q:C:3.
        assertEquals(Arrays.asList("Q:A:1", "Q:B:2"), query("authorityStart", "Q:", "descriptionNotEqual", "null"));
        assertEquals(Arrays.asList("Q:C:3"), query("authorityStart", "Q:", "description", "null"));
        // IC makes the comparison ignore case; it is combined here with equality, In, NotIn and
        // Like.
        assertEquals(Arrays.asList("Q:B:2"), query("descriptionIC", "beta"));
        assertEquals(Arrays.asList("Q:B:2"), query("descriptionInIC", "[\"BETA\"]"));
        assertEquals(Arrays.asList("Q:A:1"), query("authorityStart", "Q:", "descriptionNotInIC", "[\"BETA\"]"));
        // deletedNotEqual true keeps every live row, so all three match.
        assertEquals(Arrays.asList("Q:A:1", "Q:B:2", "Q:C:3"), query("authorityStart", "Q:", "deletedNotEqual", "true"));
        assertEquals(Arrays.asList("Q:B:2"), query("descriptionLikeIC", "ETA"));
        // Comparisons follow string order, so Q:B:2 and Q:C:3 are greater than Q:A:1.
        assertEquals(Arrays.asList("Q:B:2", "Q:C:3"), query("authorityStart", "Q:", "authorityGreaterThan", "Q:A:1"));
        assertEquals(Arrays.asList("Q:A:1", "Q:B:2"), query("authorityStart", "Q:", "authorityLessEqual", "Q:B:2"));
        // _OR_ pairs each property with the value at the same position in the JSON array, here
        // authority Q:C:3 or description alpha.
        assertEquals(Arrays.asList("Q:A:1", "Q:C:3"), query("authority_OR_description", "[\"Q:C:3\",\"alpha\"]"));
        // _AND_ needs both pairs to hold on the same row.
        assertEquals(Arrays.asList("Q:B:2"), query("authority_AND_description", "[\"Q:B:2\",\"Beta\"]"));
        // Fewer values than properties, text that is not JSON, and an empty In list all match
        // nothing.
        assertEquals(Arrays.asList(), query("authority_OR_description", "[\"Q:C:3\"]"));
        assertEquals(Arrays.asList(), query("authority_OR_description", "not json"));
        assertEquals(Arrays.asList(), query("authorityIn", "[]"));
        assertFalse(query("authorityStart", "Q:", "deleted", "false").isEmpty());
    }

    @Test
    public void savingAStaleCopyFailsWithCode31AndKeepsTheNewerOne() throws Exception {
        Authority authority = new Authority();
        authority.setAuthority("CRUD:LOCK:U");
        long id = service.save(authority).getId();
        Authority stale = service.findOne(id);
        Authority fresh = service.findOne(id);
        fresh.setDescription("first");
        service.save(fresh);

        stale.setDescription("second");
        try {
            service.save(stale);
            fail();
        } catch (ErrorMessage e) {
            assertEquals(31, e.getStatusCode());
        }
        try {
            // The overload taking a lambda that returns the entity applies the same version check.
            service.save(() -> stale);
            fail();
        } catch (ErrorMessage e) {
            assertEquals(31, e.getStatusCode());
        }
        // Neither failed save overwrote the first description.
        assertEquals("first", service.findOne(id).getDescription());
    }
}
