/*
 * Part of the stub server (see StubServer): the sign-in services of the registration feature.
 * - api.enticent.com/Subscriptions.svc/...: the Triton loyalty API, members kept in memory with
 *   their passwords (a test member: listener@urban96.test / urban96). Each call's token is checked
 *   as MD5(params + secret), upper-case hex, with the site's secret.
 * - maps.googleapis.com/maps/api/geocode/json?address=..: the postal code of a few places.
 * - accounts.us1.gigya.com / socialize.us1.gigya.com: Gigya email log-in, and the social log-in
 *   page that sends the browser to the redirect URL with an access token; every provider logs in
 *   the test account.
 */
package com.quavaren.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps sign-in state in memory for the life of the server: members indexed by numbered id from
 * 1001, and the Gigya access tokens that socialize.login issues and socialize.getUserInfo later
 * accepts. handle is synchronized because the server answers on a pool of threads and every route
 * shares these maps. Triton calls are split by slash into method and arguments. Each is checked
 * against the one site and its MD5 token before any member is read or changed. CreateUpdateMember
 * takes its fields and token from elements of the POST body instead.
 */
class TritonStub implements StubServer.Route {
    /** site id: partner name, secret, site name, login domain. */
    private static final String[][] SITES = {{"96", "urban96", "urban96-secret", "Club 96", "club.urban96.test"}};
    private static final String[][] POSTAL_CODES = {
            {"Springfield, Illinois", "62701"}, {"Chicago, Illinois", "60601"}, {"New York, New York", "10001"}};
    private static final String[][] GIGYA_KEYS = {{"urban96-gigya", "urban96-gigya-secret"}};
    private static final String GIGYA_UID = "gigya-1001";
    private static final String GIGYA_EMAIL = "listener@urban96.test";
    private static final String GIGYA_PASSWORD = "urban96";

    private static class Member {
        String id;
        String email;
        String password;
        String gender;
        String zip;
        String dob;
        String socialId;
        String authToken;
    }

    private final Map<String, Member> _members = new HashMap<>();
    private final Map<String, String> _gigyaTokens = new HashMap<>();
    private int _nextId = 1001;

    TritonStub(File station) {
        Member member = new Member();
        member.email = "listener@urban96.test";
        member.password = "urban96";
        add(member);
    }

    @Override
    public String[] hosts() {
        return new String[] {"api.enticent.com", "maps.googleapis.com", "accounts.us1.gigya.com", "socialize.us1.gigya.com"};
    }

    @Override
    public synchronized void handle(HttpExchange exchange, String host, String path) throws IOException {
        int q = path.indexOf('?');
        Map<String, String> query = parseQuery(q < 0 ? "" : path.substring(q + 1));
        String route = q < 0 ? path : path.substring(0, q);
        if (host.equals("maps.googleapis.com")) {
            geocode(exchange, query.get("address"));
        } else if (host.endsWith(".gigya.com")) {
            gigya(exchange, route, query);
        } else if (route.startsWith("/Subscriptions.svc/")) {
            String[] parts = route.substring("/Subscriptions.svc/".length()).split("/");
            String body = "POST".equals(exchange.getRequestMethod()) ? StubServer.readBody(exchange) : null;
            StubServer.send(exchange, 200, "application/xml", triton(parts, query, body));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found: " + host + path);
        }
    }

    private String triton(String[] parts, Map<String, String> q, String body) {
        switch (parts[0]) {
            case "GetStationInfo": {
                String[] site = site(parts[1], parts[2]);
                if (site == null || !token(site, parts[3], parts[1])) {
                    return error("Invalid site or token.");
                }
                return xml("StationInfo", "siteName", site[3], "usePointsUrl", "http://" + site[4] + "/points",
                        "PointsTitle", "Points", "LoginDomain", site[4], "AppProfileName", site[1]);
            }
            case "GetSFLoginAuthToken": {
                String[] site = site(parts[1], parts[3]);
                if (site == null || !token(site, parts[4], parts[1] + parts[2] + parts[3] + parts[5])) {
                    return error("Invalid site or token.");
                }
                Member member = _members.get(parts[2]);
                if (member == null) {
                    return xml("AuthTokenResult", "Status", "FAILURE", "Message", "Unknown member.", "StatusCode", "404");
                }
                member.authToken = UUID.randomUUID().toString().replace("-", "");
                return xml("AuthTokenResult", "Status", "SUCCESS", "Message", parts[2] + "|" + member.authToken,
                        "StatusCode", "0");
            }
            case "RecoverCredentials": {
                String[] site = site(q.get("siteID"), q.get("partnerName"));
                String email = q.get("email");
                if (site == null || !token(site, q.get("token"), email + q.get("siteID"))) {
                    return error("Invalid site or token.");
                }
                if (byEmail(email) == null) {
                    return error("No member is registered with " + email + ".");
                }
                return xml("RecoverCredentialsResult", "messageText", "Your password has been sent to " + email + ".");
            }
            case "VerifyMemberCredentials": {
                String[] site = site(q.get("siteID"), q.get("partnerName"));
                if (site == null || !token(site, q.get("token"), q.get("username") + q.get("pw") + q.get("siteID"))) {
                    return error("Invalid site or token.");
                }
                Member member = byEmail(q.get("username"));
                if (member == null || !member.password.equals(q.get("pw"))) {
                    return error("The email or password you entered is incorrect.");
                }
                return xml("MemberInfo", "memberID", member.id, "TotalPoints", "0");
            }
            case "LookUpSocialAccount": {
                String[] site = site(q.get("siteID"), q.get("partnerName"));
                if (site == null || !token(site, q.get("token"),
                        q.get("siteID") + q.get("socialProviderID") + q.get("socialID") + q.get("email"))) {
                    return error("Invalid site or token.");
                }
                String id = "";
                for (Member member : _members.values()) {
                    if (q.get("socialID").equals(member.socialId)) {
                        id = member.id;
                    }
                }
                return xml("SocialAccount", "MemberID", id);
            }
            case "CreateUpdateMember":
                return createUpdateMember(body);
            default:
                return error("Unknown method " + parts[0] + ".");
        }
    }

    private String createUpdateMember(String body) {
        String siteId = element(body, "a:SiteID");
        String[] site = site(siteId, element(body, "partnerCode"));
        Member in = new Member();
        in.email = element(body, "a:Email");
        in.password = element(body, "a:Password");
        in.gender = element(body, "a:Gender");
        in.zip = element(body, "a:Zip");
        in.dob = element(body, "a:DOB");
        in.socialId = element(body, "a:socialID");
        if (site == null || !token(site, element(body, "token"),
                siteId + element(body, "a:UserName") + in.email + in.password + element(body, "timestamp"))) {
            return error("Invalid site or token.");
        }
        if (in.email == null || in.email.isEmpty() || in.zip == null || in.zip.isEmpty()
                || in.dob == null || !in.dob.matches("\\d{4}-\\d{2}-\\d{2}")
                || !("M".equals(in.gender) || "F".equals(in.gender))) {
            return xml("CreateUpdateMemberResult", "Status", "FAILURE", "MemberID", "0",
                    "Message", "Email, gender, postal code and birthday are required.", "StatusCode", "400");
        }
        Member member = byEmail(in.email);
        if (member == null) {
            member = add(in);
        } else if (in.socialId != null) {
            member.socialId = in.socialId;
        } else {
            return xml("CreateUpdateMemberResult", "Status", "FAILURE", "MemberID", "0",
                    "Message", "An account already exists for " + in.email + ".", "StatusCode", "409");
        }
        return xml("CreateUpdateMemberResult", "Status", "SUCCESS", "MemberID", member.id, "Message", "", "StatusCode", "0");
    }

    /**
     * Knows only the three places in POSTAL_CODES, matched whole and ignoring case, and answers
     * any other address with ZERO_RESULTS. Google's Geocoding API, by contrast, resolves arbitrary
     * addresses. Any key or other query parameter is ignored.
     */
    private void geocode(HttpExchange exchange, String address) throws IOException {
        for (String[] place : POSTAL_CODES) {
            if (place[0].equalsIgnoreCase(address)) {
                StubServer.send(exchange, 200, "application/json", "{\"status\": \"OK\", \"results\": [{\"formatted_address\": \""
                        + place[0] + "\", \"address_components\": [{\"long_name\": \"" + place[0]
                        + "\", \"short_name\": \"" + place[0] + "\", \"types\": [\"locality\"]}, {\"long_name\": \""
                        + place[1] + "\", \"short_name\": \"" + place[1] + "\", \"types\": [\"postal_code\"]}]}]}");
                return;
            }
        }
        StubServer.send(exchange, 200, "application/json", "{\"status\": \"ZERO_RESULTS\", \"results\": []}");
    }

    private void gigya(HttpExchange exchange, String method, Map<String, String> q) throws IOException {
        // Answers at once with a 302 to redirect_uri, so no provider page or consent step is
        // shown. Gigya's social log-in, by contrast, sends the browser to the chosen provider
        // first.
        if (method.equals("/socialize.login")) {
            String redirect = q.get("redirect_uri");
            String provider = q.get("x_provider");
            String location;
            if (gigyaSecret(q.get("client_id")) == null || !provider.matches("facebook|twitter|googleplus")) {
                location = redirect + "?error=invalid_request&error_description="
                        + URLEncoder.encode("Unknown API key or provider.", StandardCharsets.UTF_8);
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                _gigyaTokens.put(token, GIGYA_UID);
                location = redirect + "?access_token=" + token;
            }
            exchange.getResponseHeaders().set("Location", location);
            StubServer.send(exchange, 302, "text/html", "<a href=\"" + location + "\">continue</a>");
            return;
        }
        String answer;
        String secret = gigyaSecret(q.get("apiKey"));
        if (secret == null || !secret.equals(q.get("secret"))) {
            answer = "{\"errorCode\": 403003, \"errorMessage\": \"Invalid request signature\"}";
        } else if (method.equals("/accounts.login")) {
            answer = GIGYA_EMAIL.equalsIgnoreCase(q.get("loginID")) && GIGYA_PASSWORD.equals(q.get("password"))
                    ? "{\"errorCode\": 0, \"UID\": \"" + GIGYA_UID + "\", \"profile\": {\"email\": \"" + GIGYA_EMAIL + "\"}}"
                    : "{\"errorCode\": 403042, \"errorMessage\": \"Invalid LoginID\"}";
        } else if (method.equals("/socialize.getUserInfo")) {
            answer = _gigyaTokens.containsKey(q.get("oauth_token"))
                    ? "{\"errorCode\": 0, \"UID\": \"" + GIGYA_UID + "\", \"email\": \"" + GIGYA_EMAIL + "\"}"
                    : "{\"errorCode\": 403005, \"errorMessage\": \"Unauthorized user\"}";
        } else {
            answer = "{\"errorCode\": 400096, \"errorMessage\": \"Not supported\"}";
        }
        StubServer.send(exchange, 200, "application/json", answer);
    }

    private static String gigyaSecret(String key) {
        for (String[] k : GIGYA_KEYS) {
            if (k[0].equals(key)) {
                return k[1];
            }
        }
        return null;
    }

    private Member add(Member member) {
        member.id = String.valueOf(_nextId++);
        _members.put(member.id, member);
        return member;
    }

    private Member byEmail(String email) {
        for (Member member : _members.values()) {
            if (member.email.equalsIgnoreCase(email)) {
                return member;
            }
        }
        return null;
    }

    private static String[] site(String siteId, String partner) {
        for (String[] site : SITES) {
            if (site[0].equals(siteId) && site[1].equals(partner)) {
                return site;
            }
        }
        return null;
    }

    private static boolean token(String[] site, String token, String params) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((params + site[2]).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString().equals(token);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer element, pretty-printed, with the named child elements. */
    private static String xml(String root, String... children) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<").append(root)
                .append(" xmlns=\"http://www.tritonloyalty.com/ISubscriptions\">\n");
        for (int i = 0; i < children.length; i += 2) {
            xml.append("  <").append(children[i]).append('>').append(escape(children[i + 1]))
                    .append("</").append(children[i]).append(">\n");
        }
        return xml.append("</").append(root).append(">\n").toString();
    }

    private static String error(String message) {
        return xml("SynchError", "messageText", message);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text of the first element with this (prefixed) name, unescaped. */
    private static String element(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
