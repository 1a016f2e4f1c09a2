/*
 * Shows the device's external-storage images, newest first, each with an optional date, a
 * selection overlay and a micro thumbnail loaded in the background. The constructor starts the
 * media loader, and its results are swapped in as the adapter's cursor. bindView tags each view
 * with its image id and cancels the thumbnail task of the id the view held before. It then starts
 * a new task for the current id and tracks it in taskMap. A tap flips the overlay and passes the
 * tagged id to the listener, while the selection model is only read during binding.
 */
package to.uploaded.client.android.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import to.uploaded.client.android.R;
import to.uploaded.client.android.view.activity.upload.MediaChooserActivity;

public class MediaAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Formats the date taken as day.month.two-digit-year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

    /**
     * A fixed loader id that each loader callback compares against.
     */
    private static final int LOADER_ID_MEDIA_ADAPTER = 102;

    public interface OnItemToggledListener {
        void onItemToggled(long mediaId);
    }

    private final Context context;
    private final LoaderManager loaderManager;
    private final LayoutInflater inflater;
    private final MediaChooserActivity.SelectionModel<Long> selectionModel;
    private final OnItemToggledListener onItemToggledListener;

    /**
     * Maps an image id to its running thumbnail task. An entry is removed when the view holding
     * that id is rebound or when execute throws.
     */
    private Map<Long, AsyncTask<Void, Void, Bitmap>> taskMap;

    public MediaAdapter(final Context context, LoaderManager loaderManager, MediaChooserActivity.SelectionModel<Long> selectionModel, final OnItemToggledListener itemToggledListener) {
        // Auto-requery is off, so the cursor changes only through the loader callbacks.
        super(context, null, false);
        taskMap = new HashMap<Long, AsyncTask<Void, Void, Bitmap>>();
        this.context = context;
        this.loaderManager = loaderManager;
        this.selectionModel = selectionModel;
        this.onItemToggledListener = itemToggledListener;
        this.inflater = LayoutInflater.from(context);
        // Loading starts as soon as the adapter is built, so the caller needs no separate start
        // call.
        this.loaderManager.initLoader(LOADER_ID_MEDIA_ADAPTER, null, this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_media_chooser_item, parent, false);
        // The listener is attached once per inflated view and reads the id from the view's tag, so
        // it stays correct after the view is recycled.
        view.setOnClickListener(itemSelectionListener);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        final TextView dateField = TextView.class.cast(view.findViewById(R.id.date_field));
        // getColumnIndex returns -1 when the column is absent, and then the date field is hidden.
        final int datetakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

        if (datetakenIndex >= 0) {
            // DATE_TAKEN is read as milliseconds since the epoch. java.sql.Date extends
            // java.util.Date, so SimpleDateFormat can format it.
            dateField.setText(DATE_FORMAT.format(new Date(cursor.getLong(datetakenIndex))));
            dateField.setVisibility(View.VISIBLE);
        } else {
            dateField.setVisibility(View.GONE);
        }

        final View selectionOverlay = view.findViewById(R.id.selection_overlay);
        // The overlay is restored from the selection model because a recycled view may still show
        // the previous item's state. INVISIBLE keeps the overlay's layout space.
        if (selectionModel.isSelected(id)) {
            selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            selectionOverlay.setVisibility(View.INVISIBLE);
        } 

        // The tag still holds the id this view showed before, so this cancels that image's
        // thumbnail task, whose bitmap would otherwise land in this recycled view.
        if (view.getTag() != null) {
            AsyncTask<Void, Void, Bitmap> prevTask = taskMap.get(view.getTag());    
            if (prevTask != null) {
                prevTask.cancel(true);
                taskMap.remove(view.getTag());
            }
        }

        // The tag is set before the task is created, so the background check compares against this
        // id.
        view.setTag(id);

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(final Void... params) {
                // If the view was rebound before the fetch runs, null is returned and no thumbnail
                // is fetched. For example, a view bound to 5 and then to 9 has tag 9, so the task
                // for 5 skips the fetch.
                return (view.getTag() == null || view.getTag().equals(id)) ? MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null) : null;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // A null result leaves the current image untouched.
                if (result != null) {
                    ImageView thumbnailView = ImageView.class.cast(view.findViewById(R.id.thumbnail));
                    thumbnailView.setImageBitmap(result);
                }
            }
        };

        taskMap.put(id, task);
        // If execute throws, the entry is removed so the map does not keep a task that never
        // started.
        try {
            task.execute();
        } catch (final Exception ex) {
            taskMap.remove(id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        Loader<Cursor> loader = null;
        if (LOADER_ID_MEDIA_ADAPTER == id) {
            // Only the id and date-taken columns are loaded, sorted by date taken in descending
            // order.
            loader = new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID, MediaStore.Images.Media.DATE_TAKEN }, null, null, String.format("%s DESC", MediaStore.Images.Media.DATE_TAKEN));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (LOADER_ID_MEDIA_ADAPTER == loader.getId()) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (LOADER_ID_MEDIA_ADAPTER == loader.getId()) {
            swapCursor(null);
        }
    }

    private final View.OnClickListener itemSelectionListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final View selectionOverlay = v.findViewById(R.id.selection_overlay);
            // The overlay is flipped from its own visibility. The selection model is not changed
            // here; only the listener learns of the toggle.
            if (selectionOverlay.getVisibility() == View.VISIBLE) {
                selectionOverlay.setVisibility(View.INVISIBLE);
            } else {
                selectionOverlay.setVisibility(View.VISIBLE);
            }
            // The tag holds the boxed long id that bindView set.
            onItemToggledListener.onItemToggled((Long) v.getTag());
        }
    };
}
