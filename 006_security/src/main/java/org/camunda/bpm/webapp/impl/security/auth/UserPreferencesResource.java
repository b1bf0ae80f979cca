/*
 * Serves one JSON preferences document per authenticated user and engine. GET returns the stored
 * document, or {} when there is none, with no-store caching and a strong ETag. PUT reads a bounded
 * body, has validate turn it into a normalised JSON object, and hands it to UserPreferencesStore
 * together with the If-Match value reduced to a strong tag by expectedEtag. The store compares
 * that tag under its write lock, so a 412 reports the ETag it actually holds. The store also
 * reuses validate to vet each candidate it decodes from its rows.
 */
package org.camunda.bpm.webapp.impl.security.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.webapp.impl.util.ProcessEngineUtil;

@Path(UserPreferencesResource.PATH)
public class UserPreferencesResource
{

  public static final String PATH = "/auth/user/{processEngineName}/preferences";

  /** The whole JSON document, after it has been validated and normalised. */
  public static final int MAX_BYTES = 32 * 1024;

  /**
   * MAX_KEYS caps top-level fields only; MAX_DEPTH caps the nesting of each value as counted by
   * depth.
   */
  public static final int MAX_KEYS = 64;
  public static final int MAX_DEPTH = 8;

  /** 1 to 128 characters, none of them a control character. */
  static final Pattern KEY = Pattern.compile("[^\\p{Cntrl}]{1,128}");

  /**
   * Parser nesting limit: one level more than {@link #MAX_DEPTH}, for the root
   * object.
   */
  protected static final ObjectMapper MAPPER = new ObjectMapper(JsonFactory.builder()
      .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(MAX_DEPTH + 1).build())
      .build())
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(@PathParam("processEngineName") String processEngineName)
  {
    String userId = currentUser(processEngineName);
    // The engine is looked up only once a user is found, and an unknown engine answers 401 just
    // like a missing login.
    ProcessEngine processEngine = userId == null ? null : ProcessEngineUtil.lookupProcessEngine(processEngineName);
    if (processEngine == null)
    {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // The store keeps no state of its own beyond the database, so a fresh instance per request is
    // enough.
    String document = new UserPreferencesStore(processEngine).load(userId);

    // etag(null) hashes "{}", so the ETag always matches the body actually sent.
    return Response.ok(document == null ? "{}" : document, MediaType.APPLICATION_JSON_TYPE)
        .header(HttpHeaders.CACHE_CONTROL, "no-store")
        .header(HttpHeaders.ETAG, UserPreferencesStore.etag(document))
        .build();
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public Response put(@PathParam("processEngineName") String processEngineName,
      @HeaderParam(HttpHeaders.IF_MATCH) String ifMatch, InputStream body) throws IOException
  {
    String userId = currentUser(processEngineName);
    ProcessEngine processEngine = userId == null ? null : ProcessEngineUtil.lookupProcessEngine(processEngineName);
    if (processEngine == null)
    {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Reading one byte past the limit separates an oversized body from one of exactly MAX_BYTES
    // without reading the rest; for example, 32769 bytes read gives 413.
    byte[] bytes = body == null ? new byte[0] : body.readNBytes(MAX_BYTES + 1);
    if (bytes.length > MAX_BYTES)
    {
      return error(Response.Status.REQUEST_ENTITY_TOO_LARGE,
          "Preferences are larger than " + MAX_BYTES + " bytes");
    }

    // Only a validated, normalised JSON object is stored.
    String document;
    try
    {
      document = validate(new String(bytes, StandardCharsets.UTF_8));
    }
    catch (IllegalArgumentException e)
    {
      return error(Response.Status.BAD_REQUEST, e.getMessage());
    }

    // The store compares the expected ETag while it holds the write lock; a
    // non-null result is the ETag of what it currently holds.
    String expectedEtag = expectedEtag(ifMatch);
    // A null expectedEtag makes the write unconditional; a non-null result means nothing was
    // written.
    String currentEtag = new UserPreferencesStore(processEngine).save(userId, document, expectedEtag);
    if (currentEtag != null)
    {
      return Response.status(Response.Status.PRECONDITION_FAILED)
          .header(HttpHeaders.ETAG, currentEtag)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(MAPPER.createObjectNode()
              .put("type", "PreconditionFailed")
              .put("message", "The preferences were changed elsewhere; read them again")
              .toString())
          .build();
    }

    // The ETag is taken from the normalised text that was stored, which is what a later GET
    // returns.
    return Response.noContent()
        .header(HttpHeaders.ETAG, UserPreferencesStore.etag(document))
        .build();
  }

  /** Strips a weak marker and any content-coding suffix, so that weak matching by an
   * intermediary cannot turn into a lost update. */
  static String expectedEtag(String ifMatch)
  {
    // A missing, blank or "*" header means no precondition.
    if (ifMatch == null || ifMatch.isBlank() || ifMatch.trim().equals("*"))
    {
      return null; // unconditional
    }

    String tag = ifMatch.trim();
    if (tag.startsWith("W/"))
    {
      tag = tag.substring(2);
    }

    // Example: W/"abc--gzip" loses W/ to become "abc--gzip", and the suffix --gzip" is replaced by
    // a quote, giving "abc".
    return COMPRESSION_SUFFIX.matcher(tag).replaceFirst("\"");
  }

  /**
   * One or two hyphens or a semicolon, a coding name, then the closing quote, anchored at the very
   * end of the tag.
   */
  private static final Pattern COMPRESSION_SUFFIX =
      Pattern.compile("(?:-{1,2}|;)(?:gzip|br|zstd|deflate)\"$");

  /**
   * @return the document to store, normalised, or an {@link IllegalArgumentException}
   * describing why it is not.
   */
  static String validate(String text)
  {
    JsonNode node;
    try
    {
      // Input nested past the parser limit, or followed by trailing tokens, fails here and is
      // reported as invalid JSON.
      node = MAPPER.readTree(text);
    }
    catch (JsonProcessingException e)
    {
      throw new IllegalArgumentException("Preferences are not valid JSON");
    }

    // An empty body, an array or a scalar all end here with a 400.
    if (node == null || !node.isObject())
    {
      throw new IllegalArgumentException("Preferences must be a JSON object");
    }

    ObjectNode preferences = (ObjectNode) node;
    if (preferences.size() > MAX_KEYS)
    {
      throw new IllegalArgumentException("Preferences have more than " + MAX_KEYS + " keys");
    }

    Iterator<Map.Entry<String, JsonNode>> fields = preferences.fields();
    while (fields.hasNext())
    {
      Map.Entry<String, JsonNode> field = fields.next();
      // An empty key or one containing a control character is refused.
      if (!KEY.matcher(field.getKey()).matches())
      {
        throw new IllegalArgumentException("Invalid preference key");
      }
      // Example: {"a":{"b":[1]}} gives the value of a a depth of 2.
      if (depth(field.getValue()) > MAX_DEPTH)
      {
        throw new IllegalArgumentException("Preference values are nested too deeply");
      }
    }

    String normalised;
    try
    {
      // Re-serialising drops insignificant whitespace, so the stored text and its ETag depend only
      // on the content.
      normalised = MAPPER.writeValueAsString(preferences);
    }
    catch (JsonProcessingException e)
    {
      throw new IllegalArgumentException("Preferences are not valid JSON");
    }

    // The size is checked again on the normalised text, because that is what is stored.
    if (normalised.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
    {
      throw new IllegalArgumentException("Preferences are larger than " + MAX_BYTES + " bytes");
    }

    return normalised;
  }

  /** Nesting depth of a value: 0 for a scalar, one more for each container level. */
  static int depth(JsonNode value)
  {
    if (!value.isContainerNode())
    {
      return 0;
    }

    int deepest = 0;
    for (JsonNode child : value)
    {
      deepest = Math.max(deepest, depth(child));
    }

    // Example: [[1]] gives 0 for 1, 1 for the inner array and 2 for the outer one.
    return deepest + 1;
  }

  /**
   * The user authenticated for the engine, or {@code null} when nobody is.
   */
  protected String currentUser(String processEngineName)
  {
    // With no authentications in the current context, nobody counts as logged in.
    Authentications authentications = Authentications.getCurrent();
    if (authentications == null)
    {
      return null;
    }

    Authentication authentication = authentications.getAuthenticationForProcessEngine(processEngineName);
    return authentication == null ? null : authentication.getIdentityId();
  }

  protected Response error(Response.Status status, String message)
  {
    // Same body shape as the 412 response, with the type fixed to InvalidRequestException.
    return Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(MAPPER.createObjectNode()
            .put("type", "InvalidRequestException")
            .put("message", message)
            .toString())
        .build();
  }

}
