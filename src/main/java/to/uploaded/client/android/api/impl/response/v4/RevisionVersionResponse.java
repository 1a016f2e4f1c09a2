package to.uploaded.client.android.api.impl.response.v4;

/**
 * The folders and files changed since the revision asked for, with the revision now reached.
 */
public class RevisionVersionResponse extends RevisionFullResponse {
}
