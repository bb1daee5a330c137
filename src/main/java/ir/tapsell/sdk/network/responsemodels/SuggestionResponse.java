package ir.tapsell.sdk.network.responsemodels;

/**
 * The server's answer to a suggestion report; only its arrival is used.
 */
public class SuggestionResponse {
}
