/*
 * Lists upload jobs with a status subtitle, a red background for failed jobs, progress controls
 * for running jobs and a thumbnail for media jobs. add, remove and clear keep a UUID-keyed map in
 * step with the adapter's list, so a job id is listed at most once. The layout inflater is
 * injected into a field after the constructor runs, and getView needs it.
 */
package to.uploaded.client.android.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import to.uploaded.client.android.R;
import to.uploaded.client.android.model.MediaUploadJob;
import to.uploaded.client.android.model.UploadJob;

public class UploadJobAdapter extends ArrayAdapter<UploadJob> {

    /**
     * Field injection happens after construction, and only getView uses this field.
     */
    @Inject
    private LayoutInflater layoutInflater;

    /**
     * Mirrors the adapter's items by UUID so that add can reject duplicates.
     */
    private Map<String, UploadJob> uploadJobMap;

    @Inject
    public UploadJobAdapter(final Context context) {
        // getView is overridden, so ArrayAdapter's own row inflation for this layout is not used.
        super(context, R.layout.view_uploadjob_entry);
        uploadJobMap = new HashMap<String, UploadJob>();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused when the list offers one, and a new row is inflated only
            // when none is given.
            convertView = layoutInflater.inflate(R.layout.view_uploadjob_entry, null);
        }

        final TextView titleView = TextView.class.cast(convertView.findViewById(R.id.title));
        final TextView subTitleView = TextView.class.cast(convertView.findViewById(R.id.subtitle));
        final UploadJob uploadJob = getItem(position);
        titleView.setText(new File(uploadJob.getFilePath()).getName());
        // Each branch sets both the subtitle and the background because recycled rows keep old
        // values. Any state other than the three named ones is shown as pending.
        switch (uploadJob.getState()) {
            case Complete:
                subTitleView.setText(R.string.lbl_upload_completed);
                convertView.setBackgroundColor(Color.TRANSPARENT);
                break;
            case Failed:
                // An opaque red with RGB 221, 87, 87 marks failed jobs.
                convertView.setBackgroundColor(Color.argb(255, 221, 87, 87));
                subTitleView.setText(R.string.lbl_upload_failed);
                break;
            case Running:
                subTitleView.setText(R.string.lbl_upload_running);
                convertView.setBackgroundColor(Color.TRANSPARENT);
                break;
            default:
                subTitleView.setText(R.string.lbl_upload_pending);
                convertView.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        // Only media jobs show a thumbnail, and the fetch runs on the calling thread; other jobs
        // clear whatever image the recycled view had.
        if (uploadJob instanceof MediaUploadJob) {
            final MediaUploadJob mediaUploadJob = MediaUploadJob.class.cast(uploadJob);
            final ImageView thumbnailView = ImageView.class.cast(convertView.findViewById(R.id.thumbnail));
            thumbnailView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), mediaUploadJob.mediaId(), MediaStore.Images.Thumbnails.MICRO_KIND, null));
        } else {
            ImageView.class.cast(convertView.findViewById(R.id.thumbnail)).setImageBitmap(null);
        }

        final ProgressBar progressBar = ProgressBar.class.cast(convertView.findViewById(R.id.pb_upload_progress));
        final ProgressBar progressIndicator = ProgressBar.class.cast(convertView.findViewById(R.id.pb_progress_indicator));
        final TextView percentLabel = TextView.class.cast(convertView.findViewById(R.id.lbl_progress_percentage));
        // Only running jobs show the progress controls. A progress of 42 sets the bar to 42 and
        // the label to "42%", where "%%" writes a literal percent sign.
        if (uploadJob.getState() == UploadJob.UploadState.Running) {
            progressBar.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
            percentLabel.setVisibility(View.VISIBLE);
            progressBar.setProgress(uploadJob.getProgress());
            percentLabel.setText(String.format("%d%%", uploadJob.getProgress()));
            // INVISIBLE hides the subtitle under the progress controls but keeps its space.
            subTitleView.setVisibility(View.INVISIBLE);
        } else {
            progressIndicator.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            percentLabel.setVisibility(View.INVISIBLE);
            subTitleView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void add(final UploadJob object) {
        // A job whose UUID is already present is ignored, so the first object added for that UUID
        // stays in the list.
        if (!uploadJobMap.containsKey(object.getUUID())) {
            uploadJobMap.put(object.getUUID(), object);
            super.add(object);
        }
    }

    @Override
    public void remove(final UploadJob object) {
        // The map entry is dropped by UUID, while the list removes the element that matches this
        // object.
        uploadJobMap.remove(object.getUUID());
        super.remove(object);
    }

    @Override
    public void clear() {
        // Both collections are emptied together so that later adds of earlier UUIDs are accepted
        // again.
        super.clear();
        uploadJobMap.clear();
    }
}
