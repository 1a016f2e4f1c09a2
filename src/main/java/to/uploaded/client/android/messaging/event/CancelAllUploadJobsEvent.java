/*
 * Field-less marker event whose type alone carries the request.
 */
package to.uploaded.client.android.messaging.event;

public class CancelAllUploadJobsEvent {
}
