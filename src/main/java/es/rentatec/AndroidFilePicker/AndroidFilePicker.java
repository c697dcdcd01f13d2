package es.rentatec.AndroidFilePicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Headless fragment that opens the system file picker and reports the result to Unity through
 * UnitySendMessage. One pick at a time: state is static, so a second start overwrites the first
 * call's target.
 */
public class AndroidFilePicker extends Fragment
{
	// Constants for logging
	private final static String TAG = "AndroidFilePicker";

	private static final boolean DEBUG = false;

	// Constants for the file naming
	private final static String CACHE_FILE_NAME = "RentatecCacheFile.jpg";			// Name of the temporal (cache) file that we copy from URIs. Fixed, so if we do more than one get we overwrite the file

	// Definition of internal control constants
	private final static int ID_RESULT_CHOOSE_FILE = 1234;							// Identifier of the result when choose file dialog ends
	private final static int COPY_BUFFER_SIZE = 100 * 1024;							// Buffer size to copy streams

	// Saved elements
	private static String _mimeType;												// Mime type saved
	/**
	 * Unity receives the result here as "extension*path". The path is empty when it could not be
	 * resolved.
	 */
	private static String _destObject;												// GameObject to use SendMessage
	private static String _destMessage;												// Method of the GameObject

	// Current instance of the fragment
	public static AndroidFilePicker instance;


	/**
	 * Parameters must be stored before the fragment is added, because onCreate reads the static
	 * fields to build the intent.
	 */
	public static void start(String inMimeType, String inDestObject, String inDestMessage)
	{
		// Save parameters
		_mimeType = inMimeType;
		_destObject = inDestObject;
		_destMessage = inDestMessage;

		AndroidFilePicker.instance = new AndroidFilePicker();
		// Needs UnityPlayer.currentActivity to be non-null. The fragment removes itself once the
		// pick's result has been sent.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "AndroidFilePicker").commit();
	}


	// This happens when creating the fragment
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Execute a non recreable intent
		setRetainInstance(true);

		// Use an Action intent with GET_CONTENT to pick a file of the given type
        Intent gallery_intent;
        // Create the intent and set the type
        gallery_intent = new Intent();
        // Type and action are both required for GET_CONTENT to show a picker filtered by the given
        // mime type.
        gallery_intent.setType(_mimeType);
        gallery_intent.setAction(Intent.ACTION_GET_CONTENT);

        try	// Run the intent
        {
            startActivityForResult(gallery_intent, ID_RESULT_CHOOSE_FILE);
        }
        catch (Exception ex)
        {
            // Unity is always answered, even when no picker can be opened, so the caller is not
            // left waiting.
            UnityPlayer.UnitySendMessage(_destObject, _destMessage, "");	// No picture returned (exception opening picker)
            getFragmentManager().beginTransaction().remove(this).commit();
        }
	}

	
	// This happens when the intent is completed
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Check the result
		switch (requestCode)
		{
			case ID_RESULT_CHOOSE_FILE:
			{
				// A cancelled pick or null data sends an empty message, so Unity always gets a
				// reply.
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						// Define the elements for saving the result

						Uri oUri = null;
						String strFilePath;

						// Get the path of the file, and if any problem send an empty message
						try
						{
							oUri = data.getData();
							// A failure anywhere in path resolution degrades to an empty path. The
							// URI is still kept so the extension can be derived.
							strFilePath = URI2Path(UnityPlayer.currentActivity, oUri);
						}
						catch(Exception ex)
						{
							strFilePath = "";
						}

						// Obtain the data to send to Unity
						String strMessageContent = getMessageContentForUnity(UnityPlayer.currentActivity, oUri, strFilePath);

						// Send the message to Unity
                        UnityPlayer.UnitySendMessage(_destObject, _destMessage, strMessageContent);	// Send message to Unity
					}
					else
						UnityPlayer.UnitySendMessage(_destObject, _destMessage, "");	// No file returned (no data)
				}
				else
					UnityPlayer.UnitySendMessage(_destObject, _destMessage, "");	// No file returned (cancelled)

				getFragmentManager().beginTransaction().remove(this).commit();
				break;
			}
        }
	}


	private String getMessageContentForUnity(Context oContext, Uri oUri, String strFilePath)
	{
		String strMessageContent = "";

		if (strFilePath == null)
			strFilePath = "";


		String strExtension = "";

		// Obtain the extension from the URI. If there is no extension in the path, guess it from the content type
		if (oUri != null)
		{
			// getPath can return null for opaque URIs. The resulting exception is not caught here
			// and escapes onActivityResult.
			String arrayPathLevels[] = oUri.getPath().split("/");

			if (arrayPathLevels.length > 0)
			{
				String strLastPath = arrayPathLevels[arrayPathLevels.length - 1];

				// Only the last path segment is used, so dots in directory names are ignored. For
				// "a.b/c" no extension is found.
				int iPosDot = strLastPath.lastIndexOf('.');

				if (iPosDot >= 0)
					strExtension = strLastPath.substring(iPosDot + 1);
				else
				{
					try
					{
						String strType = oContext.getContentResolver().getType(oUri);

						if (strType != null)
						{
							// Only three audio types are mapped. Any other type gives an empty
							// extension.
							if (strType.equals("audio/mpeg"))
								strExtension = "mp3";
							else if (strType.equals("audio/x-wav"))
								strExtension = "wav";
							else if (strType.equals("audio/ogg"))
								strExtension = "ogg";
							else
								strExtension = "";									// We can not find a valid type for this file
						}
					}
					catch (Exception ex)
					{
						strExtension = "";											// Exception trying to get the type from the Content Resolver
					}
				}
			}
		}

        if (strExtension == null)
            strExtension = "";


        // Concat the message

        strMessageContent = strExtension + "*" + strFilePath;

        return strMessageContent;
	}


	// Get the Exif orientation parameter, given the path of a file
	public static int getExifOrientation(String strFilePath)
	{
		// EXIF value 1 is the default: it is returned when the file is unreadable or has no
		// orientation tag.
		int iOrientation = 1;					// Orientation taken from the EXIF information of the file

		try
		{
			ExifInterface oExifInterface = new ExifInterface(strFilePath);
			iOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		}
		catch (Exception ex)
		{}

		return iOrientation;
	}

	
	// Delete cache file, to call from Unity
	public static void deleteCacheFile()
	{
		try
		{
			// Safe to call before any pick. It silently does nothing if there is no activity or no
			// external cache directory.
			if (UnityPlayer.currentActivity == null)
				return;

			File oFileDir = UnityPlayer.currentActivity.getExternalCacheDir();

			if (oFileDir == null)
				return;

			File oFile = new File(oFileDir, CACHE_FILE_NAME);
			oFile.delete();
		}
		catch (Exception ex)
		{
		}
	}

	
	// Get the real file path from the URI Picked
	private String URI2Path(Context context, Uri uri)
	{
		// Try to get the cached file copied to get the path, and if not work, do it again the long way
		String strPath = getFilePathUsingCacheCopy(context, uri);

		// The cached copy is tried first because it works for any readable stream. This compares
		// references, and getFilePathUsingCacheCopy returns the literal "" on failure, so that
		// case goes on to the fallbacks.
		if (strPath != "")
			return strPath;

		// Try the document URIs of the Storage Access Framework (SAF)
		String strUriAuthority = uri.getAuthority();

		if (DocumentsContract.isDocumentUri(context, uri))
		{
			if ("com.android.externalstorage.documents".equals(strUriAuthority))
			{
				// The document id has the form "volume:relative/path". Only the primary volume is
				// mapped, so other volumes leave the path null.
				String[] arraySplit = DocumentsContract.getDocumentId(uri).split(":");

				if ("primary".equalsIgnoreCase(arraySplit[0]))
                    strPath = Environment.getExternalStorageDirectory() + "/" + arraySplit[1];
			}
			else if ("com.android.providers.downloads.documents".equals(strUriAuthority)) 
			{
				String strId = DocumentsContract.getDocumentId(uri);
				// Long.valueOf throws on a non-numeric id. That exception propagates up to the
				// catch in onActivityResult.
				Uri oUriContentProvider = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(strId));
				strPath = getColumn(context, oUriContentProvider, null, null);
			}
			else if ("com.android.providers.media.documents".equals(strUriAuthority))
			{
				String strDocumentId = DocumentsContract.getDocumentId(uri);
				String[] arraySplit = strDocumentId.split(":");
				String strSplitPart = arraySplit[0];

				Uri oURIContent = null;

				// Any other media kind leaves the content URI null, and getColumn swallows the
				// resulting failure and returns null.
				if ("image".equals(strSplitPart)) 
					oURIContent = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(strSplitPart)) 
					oURIContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				String strSelection = "_id=?";
				String[] arraySelectionArgs = new String[] { arraySplit[1] };
				strPath = getColumn(context, oURIContent, strSelection, arraySelectionArgs);
			}
		}
		else if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			if ("com.google.android.apps.photos.content".equals(strUriAuthority))
				strPath = uri.getLastPathSegment();
			else
				strPath = getColumn(context, uri, null, null);
		}
		else if ("file".equalsIgnoreCase(uri.getScheme()))
			strPath = uri.getPath();

		if (strPath != null && strPath != "")
			return strPath;

        // If all methods fail, query the media store by the document id
        try
        {
            // Last resort: it always queries the images store, so audio document ids are looked up
            // in the wrong table.
            strPath = URI2PathUsingDocumentId(UnityPlayer.currentActivity, uri);
        }
        catch (Exception ex)
        {
            strPath = "";
        }

        return strPath;
	}

	
	// Get the real file making a copy of the file in the cache, with the format recognized by Android
	private String getFilePathUsingCacheCopy(Context oContext, Uri oUri)
	{
		// Define the elements for saving the result
		InputStream oInputStream = null;
		
		try
		{
			ContentResolver oContentResolver = oContext.getContentResolver();
			oInputStream = oContentResolver.openInputStream(oUri);

			// The copy reuses the single fixed cache file, so each pick overwrites the previous
			// one.
			return saveInputStreamToCache(UnityPlayer.currentActivity, oInputStream);
		}
		catch (Exception ex)
		{
			return "";
		}
		finally
		{
			try
			{
				// Runs even when openInputStream failed. The null close throws and is swallowed.
				oInputStream.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	
	// Save an InputStream to the cache folder
	private String saveInputStreamToCache(Context oContext, InputStream oInputStream)
	{
		String strPath = "";
		FileOutputStream oFileOutputStream = null;

		File oFileDir = oContext.getExternalCacheDir();

		if (oFileDir == null)
			return "";
		
		try
		{
			File oOutputFile = new File(oFileDir, CACHE_FILE_NAME);

			oFileOutputStream = new FileOutputStream(oOutputFile, false);

			int iCount = copyStream(oInputStream, oFileOutputStream);

			// An empty or unreadable source yields "", so the caller falls back to the other
			// lookups.
			if (iCount > 0)
				strPath = oOutputFile.getPath();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				oFileOutputStream.close();
			}
			catch (Exception ex)
			{
			}
		}
		
		return strPath;
	}


	// Get the file path reading the data column through the content resolver
	private String URI2PathUsingContentResolver(Context context, Uri uri)
	{
		String[] arrayColumnNames = { MediaStore.Images.Media.DATA };

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(uri, arrayColumnNames, null /* selection */, null /* selectionArgs */, null /* sort order */);

		int iColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		return cursor.getString(iColumnIndex);
	}


	// Get the file path reading the data column through a CursorLoader
	private String URI2PathUsingCursorLoader(Context context, Uri uri)
	{
		String[] arrayColumnNames = { MediaStore.Images.Media.DATA };

		CursorLoader oCursorLoader = new CursorLoader(context, uri, arrayColumnNames, null, null, null);

		String fileLocation = null;

		Cursor cursor = oCursorLoader.loadInBackground();

		if (cursor != null)
		{
			int iColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			fileLocation = cursor.getString(iColumnIndex);
		}

		return fileLocation;
	}
	
	
	// Get the file path querying the images media store with the id taken from the document id
	private String URI2PathUsingDocumentId(Context context, Uri uri)
	{
		// Throws for non-document URIs or ids without ':'. The caller catches this and uses "".
		String path = "";
		String wholeID = DocumentsContract.getDocumentId(uri);

		// Split at colon, use second item in the array
		String id = wholeID.split(":")[1];

		String[] column = { MediaStore.Images.Media.DATA };

		// where id is equal to             
		String sel = MediaStore.Images.Media._ID + "=?";

		Cursor cursor = context.getContentResolver().
		query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		column, sel, new String[]{ id }, null);

		int columnIndex = cursor.getColumnIndex(column[0]);
		if (cursor.moveToFirst())
			path = cursor.getString(columnIndex);

		cursor.close();
		
		return path;
	}


	// Get a value of a Column to return it as result. Using the content URI and a possible query to select which file we want. Only one return
	private String getColumn(Context oContext, Uri oUri, String strQuery, String[] arrayQueryArgs)
	{
		Cursor oCursor = null;
		String strResult = null;

		String[] arrayColumnNames = { MediaStore.Images.Media.DATA };

		try
		{
			ContentResolver oContentResolver = oContext.getContentResolver();
			oCursor = oContentResolver.query(oUri, arrayColumnNames, strQuery, arrayQueryArgs, null);

			// Returns null rather than "" when there are no rows or on error. Callers must handle
			// both.
			if (oCursor != null && oCursor.moveToFirst())
			{
				int iColumnIndex = oCursor.getColumnIndexOrThrow(arrayColumnNames[0]);
				strResult = oCursor.getString(iColumnIndex);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}

		return strResult;
	}


	// Copy all bytes from an input stream to an out stream, with a buffered copy
	private static int copyStream(InputStream oInputStream, OutputStream oOutputStream)
	{
		int iTotalBytes = 0;

		byte[] arrayBuffer = new byte[COPY_BUFFER_SIZE];
		BufferedInputStream oBufferedInputStream = new BufferedInputStream(oInputStream, COPY_BUFFER_SIZE);
		BufferedOutputStream oBufferedOutputStream = new BufferedOutputStream(oOutputStream, COPY_BUFFER_SIZE);

		try
		{
			int iCurrentReadBytes;

			// Stops on -1 at end of stream. A zero-length read would also stop it early.
			while ((iCurrentReadBytes = oBufferedInputStream.read(arrayBuffer, 0, COPY_BUFFER_SIZE)) > 0)
			{
				oBufferedOutputStream.write(arrayBuffer, 0, iCurrentReadBytes);
				iTotalBytes += iCurrentReadBytes;
			}

			// Flushing before close makes the buffered bytes reach the file before the total is
			// reported.
			oBufferedOutputStream.flush();

		}
		catch (Exception ex)
		{
			iTotalBytes = 0;	// A partial copy is no valid file
		}
		finally
		{
			try
			{
				oBufferedOutputStream.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				oBufferedInputStream.close();
			}
			catch (Exception ex)
			{
			}
		}

		// A copy that fails part way returns 0, so the caller falls back to the other lookups.
		return iTotalBytes;
	}
}
