/*
 * Extends Note with an image file: it picks where a new image is stored, copies content into it,
 * and gives scaled, full-sized and shareable views of it. It keeps a cached thumbnail whose path
 * is stored in a thumbnail attachment, while the media attachment tracks the image's sync state.
 * When no image uri is set, bitmap requests trigger a sync pull instead. delete removes the image
 * file only when forced or when the sync state allows it, removes the thumbnail file and its
 * attachment, and then deletes the note through Note. Account-wide queries list note ids whose
 * images still need pushing or pulling.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import edu.zalnefen.cnse.android.util.ExternalStorage;
import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.util.Media;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * A {@link Note} that has an associated image.
 */
public class ImageNote extends Note {

    /**
     * Purpose strings select which attachments of the note are meant: the full image or its cached
     * thumbnail.
     */
    public static final String ATTACHMENT_PURPOSE_MEDIA = "attachment_image";
    private static final String ATTACHMENT_PURPOSE_THUMBNAIL = "attachment_thumbnail";

    /**
     * Directory name used both for the shared media location and for the app-private fallback
     * directory.
     */
    private static final String IMAGE_DIR = "Cogi";
    private static final String THUMBNAIL_DIR = IMAGE_DIR + "/thumbnails";
    /**
     * Names have millisecond resolution, so two images created in the same millisecond get the
     * same name.
     */
    private static final String PATTERN_FILENAME = "yyyyMMdd_HHmmssSSS";
    private static final String FILENAME_EXTENSION = ".jpg";
    public static final int DUMMY_NOTE_ID = 0;

    /**
     * Full constructor for existing rows; the remaining Note fields get fixed values.
     */
    public ImageNote(final int id, final String title, final long startTime, final long updateTime, final String uri, final String content, SyncState syncState, String uuid){
        super(id, title, startTime, updateTime, 0l, 0l, -1, Type.IMAGE, uri, content, syncState, uuid, false, false);
    }
    /**
     * Starts with id 0 and an empty uri; createUri sets the real location later.
     */
    public ImageNote(){
        super(0, "", System.currentTimeMillis(), Type.IMAGE, "");
    }
    public ImageNote(long timestamp){
        super(0, "", timestamp, Type.IMAGE, "");
    }
    public ImageNote(String uuid){
        super(uuid, Type.IMAGE);
    }

    /**
     * Asks the content provider for this account's unpushed image notes and collects the first
     * column of each row as an int; a null cursor yields an empty list, and the cursor is closed
     * even if reading throws.
     */
    public static List<Integer> getUnpushed(Context context, Account account){
        final List<Integer> unpushed = new ArrayList<>();
        final Uri uri = CogiContract.Note.URI.buildUpon()
                .appendPath("unpushedimage")
                .appendQueryParameter("account", account.name)
                .build();
        final Cursor notes = context.getContentResolver().query(uri, null, null, null, null);
        if(notes != null){
            try {
                while (notes.moveToNext()) {
                    unpushed.add(notes.getInt(0));
                }
            }
            finally {
                notes.close();
            }
        }
        return unpushed;
    }

    /**
     * Same query shape as getUnpushed, on the unpulledimage path.
     */
    public static List<Integer> getUnpulled(Context context, Account account){
        final List<Integer> unpushed = new ArrayList<>();
        final Uri uri = CogiContract.Note.URI.buildUpon()
                .appendPath("unpulledimage")
                .appendQueryParameter("account", account.name)
                .build();
        final Cursor notes = context.getContentResolver().query(uri, null, null, null, null);
        if(notes != null){
            try {
                while (notes.moveToNext()) {
                    unpushed.add(notes.getInt(0));
                }
            }
            finally {
                notes.close();
            }
        }
        return unpushed;
    }

    /**
     * Checks if the associated image Uri string is not {@code null} and not empty.
     * @return {@code true} when the string representation of the image {@link Uri} is neither
     *         {@code null} nor empty
     * @see #getUri()
     * @see #setUri(String)
     */
    public boolean hasImage(){
        final String val = getUri();
        return val != null && !"".equals(val);
    }

    @Override
    public ArrayList<Uri> getShareUris(Context context){
        final ArrayList<Uri> shareUris;
        // A null uri yields an empty list, otherwise a single share Uri.
        if(getUri() != null){
            final Uri shareUri = getShareUri(context);
            shareUris = new ArrayList<>(1);
            shareUris.add(shareUri);
        }
        else {
            shareUris = new ArrayList<>(0);
        }
        return shareUris;
    }

    /**
     * Creates a new {@link Uri} for the note following these rules:
     * <ol>
     * <li>Attempts to get {@code Uri} using
     *  {@link Media#getMediaUri(Type, String, String)}</li>
     *  <li>If {@link Media#getMediaUri(Type, String, String)} returns {@code null} it then creates
     *  a {@code Uri} pointing to a local file using {@link #getNewInternalImageFile(Context)}</li>
     * </ol>
     * The result can be retrieved using {@code getUri}
     * @return The new {@code Uri}
     * @see #getUri()
     */
    public Uri createUri(Context context){
        // Prefers a Uri in the shared media image directory, named by the current time.
        Uri uri = Media.getMediaUri(Media.Type.IMAGE, IMAGE_DIR, createFilename());
        if(uri == null){
            if (Log.isLoggable("CogiNote", Log.DEBUG)){
                Log.d("CogiNote", "creatUri didn't get Media.getMediaUri, will try internal image file");
            }
            // Fallback is a file in app-internal storage.
            uri = Uri.fromFile(getNewInternalImageFile(context));
        }
        // Stored on the note so later calls such as getFilename and the bitmap getters use it.
        setUri(uri.toString());
        return uri;
    }

    private Uri getContentUri(Context context){
        // Resolves a content Uri for the file name at the end of the note's current uri.
        Uri uri = Media.getMediaContentUri(context, Media.Type.IMAGE, IMAGE_DIR, getFilename());
        if(uri == null){
            if (Log.isLoggable("CogiNote", Log.DEBUG)){
                Log.d("CogiNote", "creatUri didn't get Media.getMediaUri, will try internal image file");
            }
            uri = Uri.fromFile(getNewInternalImageFile(context));
        }
        return uri;
    }

    /**
     * Creates a new filename using a time stamp
     * @return The new filename including a file extension
     */
    private static String createFilename(){
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        final SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_FILENAME);
        return sdf.format(new Date()) + FILENAME_EXTENSION;
    }

    private String getFilename(){
        // Takes the last path segment, e.g. a uri ending in Cogi/a.jpg gives a.jpg.
        return FilenameUtils.getName(getUri());
    }

    /**
     * Returns a new image file in the app's internal image directory. The directory is private
     * from Android N on and world readable before that.
     * @param context application context.
     * @return The new image file.
     */
    private static File getNewInternalImageFile(Context context){
        final File dir;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dir = context.getDir(IMAGE_DIR, Context.MODE_PRIVATE);
        }
        else{
            dir = context.getDir(IMAGE_DIR, Context.MODE_WORLD_READABLE);
        }
        // Only a path is returned; the file itself is not created here.
        return new File(dir, createFilename());
    }

    private Bitmap getScaledBitmap(Context context, int width, int height){
        final Bitmap bmp;
        // Without an image uri the note asks the sync service to pull the image and returns null,
        // so callers must handle null.
        if(hasImage()){
            bmp = Media.getScaledBitmap(context, Uri.parse(getUri()), width, height);
        }
        else {
            requestPullImage(context);
            bmp = null;
        }
        return bmp;
    }

    public Bitmap getFullSizedBitmap(Context context){
        Bitmap bmp = null;
        // Same pull-on-missing behaviour as getScaledBitmap.
        if(hasImage()){
            bmp = Media.getFullSizedBitmap(context, Uri.parse(getUri()));
        }else {
            requestPullImage(context);
        }
        return bmp;
    }

    public File getFullSizedImageFile(){
        if(hasImage()){
            // new File(URI) accepts only absolute file: URIs and throws IllegalArgumentException
            // otherwise, e.g. for a content: uri.
            final URI uri = URI.create(getUri());
            final File file = new File(uri);
            return file;
        }
        else{
            return null;
        }
    }

    @Override
    public int delete(Context context, boolean force){
        // Image cleanup runs only when a uri is set; Note's delete at the end runs in every case.
        if(hasImage()){
            boolean success = false;
            try {
                final boolean shouldDelete;
                // force skips the sync-state check and always attempts to remove the image file.
                if(force){
                    shouldDelete = true;
                }
                else{
                    boolean imageFileShouldBeDeleted = true;
                    final List<Attachment> medias = getMediaAttachments(context);
                    // Only the first media attachment's sync state decides; with none, the file is
                    // kept.
                    if(medias.size() > 0){
                        final Attachment media = medias.get(0);
                        switch(media.getSyncState()){
                            case CHUNKED:
                            case CHUNKING:
                            case CREATED_ON_BACKEND:
                            case CREATING_ON_BACKEND:
                            case FAILED:
                            case FINALIZING:
                            case PUSHING:
                            case PUSHED:
                            case UNSYNCHRONIZED:
                                // Any of these states keeps the local file; every other state lets
                                // it be deleted.
                                imageFileShouldBeDeleted = false;
                                break;
                            default:
                                break;
                        }
                    }
                    else{
                        imageFileShouldBeDeleted = false;
                    }
                    shouldDelete = imageFileShouldBeDeleted;
                }

                if(shouldDelete){
                    final File imageFile = getFullSizedImageFile();
                    if(Log.isLoggable("CogiNote", Log.DEBUG)) {
                        Log.d("CogiNote", "Deleting full sized image file, " + imageFile.getAbsolutePath());
                    }
                    if(imageFile.exists()) {
                        success = imageFile.delete();
                        if (Log.isLoggable("CogiNote", Log.VERBOSE)) {
                            Log.v("CogiNote", "Image file deleted: " + success);
                        }
                        if (success) {
                            // Rescanning after a successful delete lets the media store see that
                            // the file is gone.
                            ExternalStorage.scanFile(context, imageFile);
                        }
                    }
                    else{
                        Log.v("CogiNote", "File doesn't exist");
                        success = false;
                    }
                }
                else{
                    success = false;
                }

                // Thumbnail cleanup runs whether or not the image file was deleted.
                final List<Attachment> thumbnails = getAttachments(context, ATTACHMENT_PURPOSE_THUMBNAIL);
                if(thumbnails.size() > 0){
                    // The content holds the absolute path written by saveThumbnail, which
                    // URI.create reads as a path without a scheme.
                    final URI thumbnailUri = URI.create(thumbnails.get(0).getContent());
                    if(Log.isLoggable("CogiNote", Log.DEBUG)) {
                        Log.d("CogiNote", "Deleting image thumbnail with URI: " + thumbnailUri.toString());
                    }

                    File thumbnailFile = new File(thumbnailUri.getPath());
                    if (thumbnailFile.exists()) {
                        final boolean thumbnailDeleted = thumbnailFile.delete();
                        if(Log.isLoggable("CogiNote", Log.DEBUG)) {
                            Log.d("CogiNote", "Image thumbnail file deleted: " + thumbnailDeleted);
                        }

                        if(thumbnailDeleted) {
                            ExternalStorage.scanFile(context, thumbnailFile);

                            // The attachment rows are removed only after the thumbnail file itself
                            // is gone.
                            if(hasAttachments(context, ATTACHMENT_PURPOSE_THUMBNAIL)) {
                                removeAttachments(context, ATTACHMENT_PURPOSE_THUMBNAIL);
                                if (Log.isLoggable("CogiNote", Log.DEBUG)) {
                                    Log.d("CogiNote", "Attachments Removed for imageNote");
                                }
                            }
                            else{
                                if(Log.isLoggable("CogiNote", Log.DEBUG)){
                                    Log.d("CogiNote", "No attachment present, no need to delete");
                                }
                            }


                        }
                    }
                    else {
                        Log.v("CogiNote", "Thumbnail File doesn't exist");
                    }

                }
            }
            catch (Exception e){
                if(!success) {
                    Log.e("CogiNote", "Failed to delete image or thumbnail: ", e);
                }
                else {
                    Log.e("CogiNote", "Exception:", e);
                }
            }
        }
        return super.delete(context, force);
    }

    public void saveThumbnail(Context context){
        // The bitmap is scaled for a 600 by 600 target; null means there is no image uri and a
        // pull was requested.
        final Bitmap bmp = getScaledBitmap(context, 600, 600);
        if(bmp != null) {
            File thumbnailFile = getNewThumbnailFile(context);
            try {
                thumbnailFile.createNewFile();
                FileOutputStream out = new FileOutputStream(thumbnailFile);
                // PNG is lossless, so the quality value 90 is ignored by compress.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                // The attachment is added only after the file is written, and its content is set
                // to the file's absolute path, which getThumbnail and delete read back.
                Attachment attachment = addAttachment(context, 0, ATTACHMENT_PURPOSE_THUMBNAIL);
                attachment.setContent(thumbnailFile.getAbsolutePath());
                attachment.update(context);
            }
            catch(FileNotFoundException e){
                if(Log.isLoggable("CogiNote", Log.WARN)) {
                    Log.w("CogiNote", "File not found for saving thumbnail image");
                }
            }
            catch (IOException e){
                if(Log.isLoggable("CogiNote", Log.WARN)) {
                    Log.w("CogiNote", "IOException thrown when trying to save thumbnail image");
                }
            }
        }
        else{
            Log.w("CogiNote", "saveThumbnail called on image note, " + getId()
                    + ", which doesn't have a bmp (probably no uri).");
        }
    }

    public Bitmap getThumbnail(Context context){
        return getThumbnail(context, true);
    }

    /**
     * regenerateThumbnail allows one rebuild: the recursive call passes false, so if saving fails
     * again the result is null instead of looping.
     */
    private Bitmap getThumbnail(Context context, boolean regenerateThumbnail){
        Bitmap tbnl = null;
        List<Attachment> tbnlAttachment = getAttachments(context, ATTACHMENT_PURPOSE_THUMBNAIL);
        if(tbnlAttachment.size() > 0){
            final Attachment attachment = tbnlAttachment.get(0);
            final String path = attachment.getContent();
            // An attachment whose file no longer exists is dropped before a new thumbnail is
            // saved.
            if(new File(path).exists()) {
                tbnl = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
            }
            else if(regenerateThumbnail){
                if (Log.isLoggable("CogiNote", Log.DEBUG)){
                    Log.d("CogiNote", "ImageNote, " + getId() + ", has thumbnail file, '"
                            + path + "', but the file doesn't exist.  Will try to regenerate a thumbnail.");
                }
                // Removing the old attachment first keeps the dead path from being read again by
                // the recursive call.
                removeAttachment(context, attachment);
                saveThumbnail(context);
                scanThumbnailFile(context);
                tbnl = getThumbnail(context, false);
            }

        }
        else if(regenerateThumbnail){
            if (Log.isLoggable("CogiNote", Log.DEBUG)){
                Log.d("CogiNote", "Image note, " + getId() + ", doesn't have a thumbnail.  "
                        + "Will attempt to generate one.");
            }
            saveThumbnail(context);
            scanThumbnailFile(context);
            tbnl = getThumbnail(context, false);
        }
        return tbnl;
    }

    private File getNewThumbnailFile(Context context){
        // Thumbnails live under the app cache directory, in the thumbnails folder below the image
        // directory name.
        final File cacheDir = new File(context.getCacheDir(), THUMBNAIL_DIR);
        if(cacheDir.isDirectory()){
            if(Log.isLoggable("CogiNote", Log.VERBOSE))
            Log.v("CogiNote", "cache directory exists: " + THUMBNAIL_DIR);
        }
        else{
            if (cacheDir.mkdirs()) {
                if (Log.isLoggable("CogiNote", Log.DEBUG)) {
                    Log.d("CogiNote", "cache directory created: " + THUMBNAIL_DIR);
                }
            }
            else {
                // The file is still returned when the directory could not be made; createNewFile
                // in saveThumbnail then throws an IOException that it logs.
                Log.w("CogiNote", "failed to create cache directory: " + THUMBNAIL_DIR);
            }
        }
        return new File(cacheDir, getThumbnailFileName());
    }

    private String getThumbnailFileName(){
        return "TBNL_" + System.currentTimeMillis() + FILENAME_EXTENSION;
    }

    public void scanImageFile(Context context){
        final URI uri = URI.create(getUri());
        // Only non-content uris are scanned, since a content uri has no File behind it; a relative
        // or non-file uri makes new File throw, and the error is logged.
        if(!"content".equals(uri.getScheme())) {
            try {
                ExternalStorage.scanFile(context, new File(uri));
            }
            catch (Exception e){
                Log.e("CogiNote", "Failed to scan file", e);
            }
        }
    }

    public void scanThumbnailFile(Context context){
        final List<Attachment> thumbnails = getAttachments(context, ATTACHMENT_PURPOSE_THUMBNAIL);
        if(thumbnails.size() > 0){
            final URI uri = URI.create(thumbnails.get(0).getContent());
            try {
                final String path = uri.getPath();
                ExternalStorage.scanFile(context, new File(path));
            }
            catch (Exception e){
                Log.e("CogiNote", "Failed to scan thumbnail file", e);
            }
        }
    }

    /**
     * Copies only from content: sources; a null source or another scheme is logged and nothing is
     * copied.
     */
    public void copyImageFromContentUri(Context context, Uri from) throws IOException {
        if(from != null && "content".equals(from.getScheme())){
            final InputStream in = context.getContentResolver().openInputStream(from);
            if(in == null){
                // The resolver may return null, in which case the method returns without writing.
                return;
            }

            try{
                final Uri to = Uri.parse(getUri());
                final FileOutputStream out;

                // For a file: target the scheme-specific part is used as the path; for content:
                // the resolver opens the stream; any other scheme leaves out null and only logs.
                if(ContentResolver.SCHEME_FILE.equals(to.getScheme())){
                    final String path = to.getSchemeSpecificPart();
                    if(path != null) {
                        out = new FileOutputStream(path);
                    }
                    else{
                        out = null;
                    }
                }
                else if(ContentResolver.SCHEME_CONTENT.equals(to.getScheme())) {
                    out = (FileOutputStream) context.getContentResolver().openOutputStream(to);
                }
                else{
                    out = null;
                }

                if(out != null) {
                    try {
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream;
                        // both streams are closed in finally blocks even when a write fails.
                        final byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    finally {
                        out.close();
                    }
                }
                else{
                    Log.w("CogiNote", "Couldn't get path to image file to copyImageFromContentUri: "
                            + getUri());
                }
            }
            finally {
                in.close();
            }
        }
        else{
            Log.w("CogiNote", "Failed to copyImageFromContentUri as it is not a content URI: " + from);
        }
    }

    /**
     * Returns the first media attachment, or creates and inserts one pointing at the current uri,
     * so calling it has a database side effect; the result is null only when there is no image
     * uri.
     */
    public Attachment getMediaAttachment(Context context) {
        final Attachment attachment;
        if(hasImage()) {
            final List<Attachment> mediaAttachments = getAttachments(context, ATTACHMENT_PURPOSE_MEDIA);
            if (mediaAttachments.size() > 0) {
                attachment = mediaAttachments.get(0);
            }
            else {
                attachment = new Attachment(getId(), 0, ATTACHMENT_PURPOSE_MEDIA, getUri(), getUuid());
                attachment.insert(context);
            }
        }
        else{
            attachment = null;
        }
        return attachment;
    }
    /**
     * Judges by the first media attachment only; none means not downloading.
     */
    public boolean isDownloading(Context context){
        final boolean isDownloading;
        final List<Attachment> mediaAttachments = getMediaAttachments(context);
        if(mediaAttachments.size() > 0){
            isDownloading = mediaAttachments.get(0).getSyncState().isDownloading();
        }
        else{
            isDownloading = false;
        }
        return isDownloading;
    }
    public Attachment createMediaAttachment(Context context, String instanceType) {
        // Inserted immediately with state HAS_CHANGES_ON_BACKEND.
        Attachment attachment = new Attachment(getId(), ATTACHMENT_PURPOSE_MEDIA, instanceType, Attachment.SyncState.HAS_CHANGES_ON_BACKEND);
        attachment.insert(context);
        return attachment;
    }

    @Override
    public final List<Attachment> getMediaAttachments(Context context){
        return getAttachments(context, ATTACHMENT_PURPOSE_MEDIA);
    }

    @Override
    public void resetUuid(Context context) {
        // Super runs first so getUuid returns the new uuid, which is then copied to every media
        // attachment.
        super.resetUuid(context);
        final List<Attachment> mediaAttachments = getAttachments(context, ATTACHMENT_PURPOSE_MEDIA);
        for (Attachment mediaAttachment : mediaAttachments) {
            mediaAttachment.resetUuid(context, getUuid());
        }
    }

    @Override
    public void resetSync(Context context) {
        // Media attachments are reset before the note's own sync state.
        final List<Attachment> mediaAttachments = getAttachments(context, ATTACHMENT_PURPOSE_MEDIA);
        for (Attachment mediaAttachment : mediaAttachments) {
            mediaAttachment.resetState(context);
        }
        super.resetSync(context);
    }
    private void requestPullImage(Context context) {
        final Bundle extras = new Bundle();
        // The note id in the extras tells the sync for the current user which note's image to
        // pull.
        extras.putInt("com.cogi.mobile.sync.extra.pullmedianoteid", getId());
        CogiSyncService.requestSyncCurrentUser(context, extras);
    }

    @Override
    Session.TotalSyncState getTotalSyncState(Context context){
        // getMediaAttachment creates the attachment when an image uri exists, so null here means
        // the note has no image uri yet.
        final Attachment mediaAttachment = getMediaAttachment(context);
        if(mediaAttachment == null){
            return isDownloading(context) ? Session.TotalSyncState.NOT_DOWNLOADED
                    : Session.TotalSyncState.IN_PROGRESS;
        }
        // Otherwise the attachment's sync state is mapped to the session-level state.
        return mediaAttachment.getSyncState().toTotalSyncState();
    }

    public Uri getShareUri(Context context){
        final Uri shareUri;
        // From Android N a file: Uri shared with other apps raises FileUriExposedException, so a
        // content Uri is used there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareUri = getContentUri(context);
        }
        else{
            shareUri = Uri.parse(getUri());
        }
        return shareUri;
    }

    public static final Parcelable.Creator<ImageNote> CREATOR =
            new Parcelable.Creator<ImageNote>(){
                @Override
                public ImageNote createFromParcel(Parcel in){
                    // The cast succeeds only when Note.CREATOR returns an ImageNote instance.
                    final Note n = Note.CREATOR.createFromParcel(in);
                    return (ImageNote) n;
                }

                @Override
                public ImageNote[] newArray(int size){ return new ImageNote[size]; }
            };
}
