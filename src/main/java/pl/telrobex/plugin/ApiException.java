package pl.telrobex.plugin;

/**
 * API error carrying a machine-readable kind and the Retry-After hint (0 = absent).
 * Status 0 is used when no HTTP status applies (DNS, TLS, timeout, oversized body).
 * The kind decides the response to the failure; the message is meant for humans.
 */
final class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Callers pick their reaction by kind; the status alone cannot tell DNS, TLS and timeout
     * failures apart, since they all use status 0.
     */
    enum Kind {
        /** 401 — the key was rejected. */
        INVALID_KEY,
        /** 429 — too frequent requests; Retry-After when sent. */
        RATE_LIMITED,
        /** Another HTTP status (e.g. 5xx). */
        HTTP,
        /** Unparseable or malformed JSON / too large response. */
        BAD_RESPONSE,
        /** Connection, DNS, timeout or other transport error. */
        NETWORK,
        /** TLS/certificate failure, reported separately so the message names the actual cause. */
        TLS
    }

    private final Kind kind;
    private final int status;
    /**
     * 0 means the response carried no usable Retry-After value.
     */
    private final long retryAfterSec;

    ApiException(Kind kind, int status, long retryAfterSec, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.status = status;
        this.retryAfterSec = retryAfterSec;
    }

    /**
     * For errors without a retry hint or cause: retryAfterSec is 0 and the cause is null.
     */
    ApiException(Kind kind, int status, String message) {
        this(kind, status, 0, message, null);
    }

    Kind kind() {
        return kind;
    }

    int status() {
        return status;
    }

    /** Seconds from the Retry-After header (0 = absent). */
    long retryAfterSec() {
        return retryAfterSec;
    }
}
