/*
 * Supplies the image cursor and the item objects for a BaseImageCollection. queryCursor picks rows
 * either by the opened image's display name or by bucket, depending on the application-mode
 * preference. When that finds nothing, it falls back to an unfiltered query on the collection URI.
 * Each row becomes an ImageItem read from fixed column positions, with its URI built by getItemUri
 * from the row id.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageQueryLoader extends BaseImageCollection
		implements MediaItemCollection {
	public ImageQueryLoader(Context context, ContentResolver cr, Uri uri,
	        String bucketId, String sortOrder, Uri defaultUri) {
	    super(context, cr, uri, bucketId, sortOrder, defaultUri);
	}
	
	@Override
	protected long getId(Cursor cursor) {
		// Column 0 holds the row id, the same position createItem reads.
		return cursor.getLong(0);
	}
	
	@Override
	protected Cursor queryCursor(Context context) {
		return queryWithFallback(context, MediaQueryHelper.getInstance());
	}

    /**
     * Fixed column indexes: 0 id, 1 path, 2 title, 3 orientation, 4 date added, 5 mime type. If a
     * read fails, the title keeps the collection URI string. An empty path falls back to the title.
     */
    @Override
    protected BaseImage createItem(Cursor cursor) {
    	long id = 0;
    	String image_title = this.uri.toString();
    	String image_path = null;
    	long image_date_added = 0;
    	String image_mime_type = null;
    	int image_orientation = 0;
    	
        try {
        	id = cursor.getLong(0);
        	image_path = cursor.getString(1);
        	image_title = cursor.getString(2);
        	image_date_added = cursor.getLong(4);
        	image_mime_type = cursor.getString(5);
        	image_orientation = cursor.getInt(3);
            
            if (image_path == null || image_path.length() == 0)
            {
            	image_path = image_title;
            }
        } catch (IllegalStateException ex) {
            // This is hit if the selected column is not present
            ex.printStackTrace();
        }

        // The cursor position becomes the item's index. If the read failed before column 0, id
        // stays 0 and the URI is built from 0.
        return new ImageItem(this, resolver, id, cursor.getPosition(),
                getItemUri(id), image_title, image_mime_type, image_date_added,
                image_path, image_orientation);
    }
    
    private Cursor queryWithFallback(final Context context,
			final MediaQueryHelper queryHelper) {
    	final Cursor cursor = queryByMode(context, queryHelper);
		// A cursor that has rows is kept. An empty one is closed before the fallback, which
		// queries the collection URI with no selection and no sort order.
		if (cursor.getCount() > 0) {
			return cursor;
		}
		cursor.close();
		return resolver.query(uri, getQueryHelper().getImageProjection(), null, null, null);
	}

	/**
	 * In application mode 1, rows are looked up by display name using the opened image's URI;
	 * otherwise they are looked up by bucket.
	 */
	private Cursor queryByMode(final Context context, final MediaQueryHelper queryHelper) {
		return MediaExplorerSetting.getPrefInt(context,
				"key_application_mode", 0) == 1
				? queryHelper.queryByDisplayNameInContext(context,
						2, defaultUri.toString())
				: queryByBucket(context, queryHelper);
	}
	
	private Cursor queryByBucket(final Context context,
			final MediaQueryHelper queryHelper) {
		Cursor cursor = null;
		if(bucketId != null){
			// "all" reads every external image in sortOrder. Any other id is filtered by
			// buildBucketSelection, with the id as the only argument.
			if(bucketId.equals("all")){
				cursor = context.getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								getQueryHelper().getImageProjection(),
								null,
								null,
								sortOrder);
			}else{
				cursor = context.getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								getQueryHelper().getImageProjection(),
								buildBucketSelection(),
				      			new String[] { bucketId},
				      			sortOrder);
			}
		}else{
			// When no bucket is given, the helper's default query decides the rows.
			cursor = queryHelper.queryDefault(context);
		}	
		// Positions the cursor on its first row before it is returned. getCount in
		// queryWithFallback does not depend on this.
		cursor.moveToFirst();
		return cursor;
	}
	
	private MediaQueryHelper getQueryHelper(){
		return MediaQueryHelper.getInstance();
	}
	
	// bucketIdが日付の場合は撮影日の列で絞り込む
	private String buildBucketSelection() {
		String selection = "bucket_id=?";
		// "" is the "No date" group, whose images have an empty date key
		if (bucketId.isEmpty()) {
			return getQueryHelper().getDateTakenColumn() + "=?";
		}
		try {
			// Strict parsing rejects out-of-range fields such as a thirteenth month, which keeps
			// the bucket_id filter. parse(String) still ignores any text after a valid date.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			dateFormat.setLenient(false);
			final Date date= dateFormat.parse(bucketId);
			if (date == null) {
				return selection;
			} else {
				selection = getQueryHelper().getDateTakenColumn()
						+ "=?";
			}
		}
		catch (ParseException pe) {
			return selection;
		}
		return selection;
	}
}
