/*
 * Field-less marker event whose type alone is the message.
 */
package to.uploaded.client.android.messaging.event;

public class AllUploadJobsCancelledEvent {
}
