/*
 * Field-less marker event that carries no data beyond its type.
 */
package to.uploaded.client.android.messaging.event;

public class QueryUploadJobsEvent {
}
