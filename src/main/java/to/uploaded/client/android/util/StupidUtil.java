/*
 * Builds the lookup table that turns a file-type key into the drawable resource id used as that
 * entry's icon. Each call makes a fresh HashMap holding lowercase extensions plus a few folder and
 * fallback keys, so a caller that keeps one map gets constant-time lookups.
 */
package to.uploaded.client.android.util;

import java.util.HashMap;
import java.util.Map;

import to.uploaded.client.android.R;

/**
 * Holds only a static factory and no state, so nothing here needs an instance or any call order.
 */
public class StupidUtil {
	/**
	 * Creates a static mapping of file types to layout drawable resources
	 */
	public static Map<String, Integer> createFileTypeToDrawableMapping() {
		// Every call creates a new mutable map, so callers that build it once and keep it avoid
		// repeating the roughly sixty puts. Lookups are exact and case-sensitive: a key such as
		// "JPG" finds nothing unless the caller lowercases it first.
		Map<String, Integer> ftMap = new HashMap<String, Integer>();
		ftMap.put("3gp", R.drawable.ic_filetype_3gp); //$NON-NLS-1$
		ftMap.put("7z", R.drawable.ic_filetype_7z); //$NON-NLS-1$
		ftMap.put("ai", R.drawable.ic_filetype_ai); //$NON-NLS-1$
		ftMap.put("asf", R.drawable.ic_filetype_asf); //$NON-NLS-1$
		ftMap.put("avi", R.drawable.ic_filetype_avi); //$NON-NLS-1$
		ftMap.put("bas", R.drawable.ic_filetype_bas); //$NON-NLS-1$
		ftMap.put("bat", R.drawable.ic_filetype_bat); //$NON-NLS-1$
		// The "blank" key is an ordinary entry, not a default; a key that is not in the map still
		// makes get return null.
		ftMap.put("blank", R.drawable.ic_filetype_blank); //$NON-NLS-1$
		ftMap.put("bmp", R.drawable.ic_filetype_bmp); //$NON-NLS-1$
		ftMap.put("bz", R.drawable.ic_filetype_bz); //$NON-NLS-1$
		ftMap.put("com", R.drawable.ic_filetype_com); //$NON-NLS-1$
		ftMap.put("css", R.drawable.ic_filetype_css); //$NON-NLS-1$
		ftMap.put("csv", R.drawable.ic_filetype_csv); //$NON-NLS-1$
		ftMap.put("db", R.drawable.ic_filetype_db); //$NON-NLS-1$
		ftMap.put("dll", R.drawable.ic_filetype_dll); //$NON-NLS-1$
		ftMap.put("doc", R.drawable.ic_filetype_doc); //$NON-NLS-1$
		ftMap.put("eps", R.drawable.ic_filetype_eps); //$NON-NLS-1$
		ftMap.put("exe", R.drawable.ic_filetype_exe); //$NON-NLS-1$
		ftMap.put("f4v", R.drawable.ic_filetype_f4v); //$NON-NLS-1$
		ftMap.put("fla", R.drawable.ic_filetype_fla); //$NON-NLS-1$
		ftMap.put("flv", R.drawable.ic_filetype_flv); //$NON-NLS-1$
		// Folder keys are whole strings, not extensions, so a caller must pass for example
		// "folder_public" or "folder_folder_private" exactly to get those icons.
		ftMap.put("folder_document", R.drawable.ic_filetype_folder_document); //$NON-NLS-1$
		ftMap.put("folder", R.drawable.ic_filetype_folder); //$NON-NLS-1$
		ftMap.put("folder_private_document", R.drawable.ic_filetype_folder_private_document); //$NON-NLS-1$
		ftMap.put("folder_folder_private", R.drawable.ic_filetype_folder_private); //$NON-NLS-1$
		ftMap.put("folder_public_document", R.drawable.ic_filetype_folder_public_document); //$NON-NLS-1$
		ftMap.put("folder_public", R.drawable.ic_filetype_folder_public); //$NON-NLS-1$
		ftMap.put("gif", R.drawable.ic_filetype_gif); //$NON-NLS-1$
		// "gzip" and "gz" are separate keys that point at separate drawables.
		ftMap.put("gzip", R.drawable.ic_filetype_gzip); //$NON-NLS-1$
		ftMap.put("gz", R.drawable.ic_filetype_gz); //$NON-NLS-1$
		ftMap.put("html", R.drawable.ic_filetype_html); //$NON-NLS-1$
		ftMap.put("htm", R.drawable.ic_filetype_htm); //$NON-NLS-1$
		ftMap.put("ini", R.drawable.ic_filetype_ini); //$NON-NLS-1$
		ftMap.put("iso", R.drawable.ic_filetype_iso); //$NON-NLS-1$
		ftMap.put("java", R.drawable.ic_filetype_java); //$NON-NLS-1$
		ftMap.put("jpg", R.drawable.ic_filetype_jpg); //$NON-NLS-1$
		// "jpeg" reuses the jpg drawable, so both spellings show the same icon.
		ftMap.put("jpeg", R.drawable.ic_filetype_jpg); //$NON-NLS-1$
		ftMap.put("js", R.drawable.ic_filetype_js); //$NON-NLS-1$
		ftMap.put("mkv", R.drawable.ic_filetype_mkv); //$NON-NLS-1$
		ftMap.put("mov", R.drawable.ic_filetype_mov); //$NON-NLS-1$
		ftMap.put("mp3", R.drawable.ic_filetype_mp3); //$NON-NLS-1$
		ftMap.put("mp4", R.drawable.ic_filetype_mp4); //$NON-NLS-1$
		ftMap.put("mpeg", R.drawable.ic_filetype_mpeg); //$NON-NLS-1$
		ftMap.put("mpg", R.drawable.ic_filetype_mpg); //$NON-NLS-1$
		ftMap.put("mv4", R.drawable.ic_filetype_mv4); //$NON-NLS-1$
		ftMap.put("nfo", R.drawable.ic_filetype_nfo); //$NON-NLS-1$
		ftMap.put("otf", R.drawable.ic_filetype_otf); //$NON-NLS-1$
		ftMap.put("pdf", R.drawable.ic_filetype_pdf); //$NON-NLS-1$
		ftMap.put("php", R.drawable.ic_filetype_php); //$NON-NLS-1$
		ftMap.put("png", R.drawable.ic_filetype_png); //$NON-NLS-1$
		ftMap.put("ppt", R.drawable.ic_filetype_ppt); //$NON-NLS-1$
		// The question-mark icon is reached through the key "unknown", so a caller wanting a
		// fallback must look up that key itself when get returns null.
		ftMap.put("unknown", R.drawable.ic_filetype_questionmark); //$NON-NLS-1$
		ftMap.put("rar", R.drawable.ic_filetype_rar); //$NON-NLS-1$
		ftMap.put("reg", R.drawable.ic_filetype_reg); //$NON-NLS-1$
		ftMap.put("rtf", R.drawable.ic_filetype_rtf); //$NON-NLS-1$
		ftMap.put("sql", R.drawable.ic_filetype_sql); //$NON-NLS-1$
		ftMap.put("swf", R.drawable.ic_filetype_swf); //$NON-NLS-1$
		ftMap.put("tar", R.drawable.ic_filetype_tar); //$NON-NLS-1$
		ftMap.put("ttf", R.drawable.ic_filetype_ttf); //$NON-NLS-1$
		ftMap.put("txt", R.drawable.ic_filetype_txt); //$NON-NLS-1$
		ftMap.put("wav", R.drawable.ic_filetype_wav); //$NON-NLS-1$
		ftMap.put("wma", R.drawable.ic_filetype_wma); //$NON-NLS-1$
		ftMap.put("wmv", R.drawable.ic_filetype_wmv); //$NON-NLS-1$
		ftMap.put("xls", R.drawable.ic_filetype_xls); //$NON-NLS-1$
		ftMap.put("zip", R.drawable.ic_filetype_zip); //$NON-NLS-1$
		// Each key is put once; a second put for the same key would silently replace the earlier
		// drawable.
		return ftMap;
	}
}
