/*
 * Lets the user pick device pictures and a destination folder, then hands each pick on as a bus
 * event. The MediaAdapter, which is given the same SelectionModel, reports taps through
 * onItemToggled, and that method flips the tapped id in the model. The upload button turns each
 * selected media id into a file path through MediaStore and posts one UploadJobAddedEvent per
 * picture found, then closes the screen.
 */
package to.uploaded.client.android.view.activity.upload;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.messaging.event.UploadJobAddedEvent;
import to.uploaded.client.android.model.MediaUploadJob;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.view.activity.base.RoboSherlockFragmentActivity;
import to.uploaded.client.android.view.adapter.MediaAdapter;
import to.uploaded.client.android.view.widget.folderchooser.FolderChooser;

/**
 * Grid of the device's pictures to choose from, with the destination folder; confirming posts an
 * upload job for each chosen picture.
 */
@ContentView(R.layout.act_media_chooser)
public class MediaChooserActivity extends RoboSherlockFragmentActivity implements MediaAdapter.OnItemToggledListener {

    /**
     * The items chosen so far.
     */
    public static class SelectionModel<T> {
        /**
         * A HashSet holds each item only once, and its iteration order is not the order in which
         * items were chosen.
         */
        private final Set<T> selected = new HashSet<T>();

        public boolean isSelected(final T item) {
            return selected.contains(item);
        }

        /**
         * remove returns false when the item was absent, so one call adds an absent item and
         * removes a present one; a second toggle undoes the first.
         */
        public void toggle(final T item) {
            if (!selected.remove(item)) {
                selected.add(item);
            }
        }

        /**
         * Returns the live set, not a copy, so later toggles show up in it.
         */
        public Set<T> selected() {
            return selected;
        }
    }

    @InjectView(R.id.folder_chooser)
    private FolderChooser folderChooser;

    @InjectView(R.id.media_grid_view)
    private GridView mediaGridView;

    @InjectView(R.id.button_upload)
    private Button buttonUpload;

    @Inject
    private Bus bus;

    @Inject
    private Settings settings;

    /**
     * Keyed by MediaStore image ids, boxed as Long for the set.
     */
    private final SelectionModel<Long> selectionModel = new SelectionModel<Long>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder id comes from the extra UploadOverviewActivity passes on; when the extra is
        // absent, getStringExtra returns null and the chooser gets null.
        folderChooser.setDestinationFolderId(getIntent().getStringExtra(UploadOverviewActivity.INTENT_EXTRA_DESTINATION_FOLDER_ID));
        mediaGridView.setAdapter(new MediaAdapter(this, getSupportLoaderManager(), selectionModel, this));

        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                uploadSelection();
            }
        });
    }

    @Override
    public void onItemToggled(final long mediaId) {
        selectionModel.toggle(mediaId);
    }

    private void uploadSelection() {
        for (final Long mediaId : selectionModel.selected()) {
            // One query per selected id, asking only for the DATA column, the image's file path,
            // with the id bound as a selection argument.
            final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + " = ?",
                    new String[] { String.valueOf(mediaId) }, null);
            if (cursor != null) {
                // An id whose row no longer exists gives an empty cursor and is skipped, so no job
                // is posted for it.
                if (cursor.moveToFirst()) {
                    // Each job carries the media id, the current user's id, the path from column 0
                    // and the folder chosen at the moment of the tap.
                    bus.post(new UploadJobAddedEvent(new MediaUploadJob(mediaId, settings.userId(), cursor.getString(0),
                            folderChooser.getDestinationFolderId())));
                }
                cursor.close();
            }
        }
        // The screen closes even when nothing was selected or no row matched.
        finish();
    }
}
