package dev.selvanix.engine.audit.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * The canonical form and the hashes of the audit trail chain.
 * <p>
 * The canonical form and the checkpoint and purge texts are identified by
 * version tokens in their first lines. Changes to either break the hashes of
 * existing logs.
 */
public final class AuditChain {

    /**
     * The previous chain hash of the first record of each chain.
     */
    public static final String GENESIS = "0".repeat(64);

    /**
     * The version token of the canonical form of a record.
     */
    public static final String FORMAT = "selvanix-audit-v1";

    private AuditChain() {
        // utility class
    }

    /**
     * The canonical form of a record - every field on its own line, values
     * escaped through {@link #field}, in a fixed order.
     */
    public static String canonical(final AuditRecord record) {
        final StringBuilder out = new StringBuilder(512);
        // The version token comes first, so any change to the field set or the escaping shows up
        // as a new format.
        out.append(FORMAT).append('\n');
        field(out, "id", record.getId());
        field(out, "chain", record.getChainId());
        field(out, "seq", Long.toString(record.getSequence()));
        // The previous hash is part of the canonical form and is also put in front of it by
        // hash(). Both uses are in every stored hash.
        field(out, "prev", record.getPreviousHash());
        field(out, "time", Long.toString(record.getTime()));
        field(out, "type", record.getType());
        field(out, "action", record.getAction());
        field(out, "actor", record.getActor());
        field(out, "engine", record.getEngineName());
        field(out, "tenant", record.getTenantId());
        field(out, "procDefKey", record.getProcessDefinitionKey());
        field(out, "procDefId", record.getProcessDefinitionId());
        field(out, "procInst", record.getProcessInstanceId());
        field(out, "businessKey", record.getBusinessKey());
        field(out, "entityType", record.getEntityType());
        field(out, "entityId", record.getEntityId());
        field(out, "entityName", record.getEntityName());
        // Every field is written, null or not, in this fixed order. Adding, removing or reordering
        // a line changes the hash of every record.
        field(out, "details", record.getDetails());
        return out.toString();
    }

    // Escapes only the backslash and line breaks - every value therefore
    // stays on one line, and the mapping stays unambiguous. null is
    // distinct from the empty value and from every other value.
    static void field(final StringBuilder out, final String name, final String value) {
        out.append(name);
        if (value == null) {
            // null is written as "name!" and the empty value as "name=". For example, a null
            // tenant gives "tenant!" and an empty one gives "tenant=".
            out.append('!');
        } else {
            out.append('=');
            // The backslash is escaped too, so a value holding a line break and a value holding a
            // literal backslash-n stay different. For example, "a", line break, "b" becomes a\nb,
            // while a, backslash, n, b becomes a\\nb.
            for (int i = 0; i < value.length(); i++) {
                final char c = value.charAt(i);
                if (c == '\\') {
                    out.append("\\\\");
                } else if (c == '\n') {
                    out.append("\\n");
                } else if (c == '\r') {
                    out.append("\\r");
                } else {
                    out.append(c);
                }
            }
        }
        out.append('\n');
    }

    /**
     * The hash of the record - SHA-256 over the previous hash and the
     * canonical form.
     */
    public static String hash(final AuditRecord record) {
        // The previous hash and the canonical form are joined by one line break and hashed as
        // UTF-8. The result is 64 lowercase hex characters, the same length as GENESIS.
        return sha256Hex((record.getPreviousHash() + "\n" + canonical(record)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hex digest of the SHA-256 of the data.
     */
    public static String sha256Hex(final byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (final GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new ProcessEngineException("SHA-256 is not available", e);
        }
    }

    /**
     * The hex digest of the SHA-256 of the text.
     */
    public static String sha256Hex(final String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hex digest of the HMAC-SHA-256 of the text.
     */
    public static String hmacHex(final byte[] key, final String text) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new ProcessEngineException("HmacSHA256 is not available", e);
        }
    }

    /**
     * The canonical form of a checkpoint, one field per line.
     */
    public static String checkpointText(final String chainId, final long sequence,
            final String previousHash, final long interval) {
        // Unlike canonical, these values are joined without escaping. The text keeps one field per
        // line only while the chain id holds no line break.
        return FORMAT + "-checkpoint\n"
                + chainId + "\n" + sequence + "\n" + previousHash + "\n" + interval;
    }

    /**
     * The canonical form of a purge, one field per line.
     */
    public static String purgeText(final String chainId, final long purgedThroughSequence,
            final String purgedThroughHash, final String recordId, final long recordSequence) {
        // As in checkpointText, nothing is escaped. The chain id and the record id must hold no
        // line break to keep the fields apart.
        return FORMAT + "-purge\n"
                + chainId + "\n" + purgedThroughSequence + "\n" + purgedThroughHash + "\n" + recordId + "\n"
                + recordSequence;
    }

    /**
     * Constant-time comparison of two hash values.
     */
    public static boolean same(final String left, final String right) {
        if (left == null || right == null) {
            // null matches only null, never a value.
            return left == right;
        }
        // MessageDigest.isEqual does not stop at the first differing byte. Hex digests are pure
        // ASCII, so the byte form equals the text.
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }
}
