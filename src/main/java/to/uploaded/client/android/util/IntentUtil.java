package to.uploaded.client.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

import to.uploaded.client.android.R;

public class IntentUtil {

	public static void openUrl(final Context context, final String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Offers the file's link on the server to any app that can send text.
	 */
	public static void shareUploadedToFile(final Activity activity, final String fileId) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.file_link_url), fileId));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
	}

	/**
	 * Views the file with an app for the MIME type of its extension, or tells the user that no app does.
	 */
	public static void openFile(final Context context, final File file) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		intent.setDataAndType(Uri.fromFile(file), mimeTypeForExtension(dot < 0 ? null : name.substring(dot + 1)));
		try {
			context.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.err_no_app_to_open, name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Whether an installed app views files with this extension.
	 */
	public static boolean canOpenExtension(final Context context, final String extension) {
		final String mimeType = mimeTypeForExtension(extension);
		return mimeType != null
				&& !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW).setType(mimeType), 0).isEmpty();
	}

	private static String mimeTypeForExtension(final String extension) {
		return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}
}
