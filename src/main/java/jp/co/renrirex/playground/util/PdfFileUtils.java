/*
 * Copies a PDF chosen through a content Uri into app storage, checks its size, uploads it to
 * Firebase Storage and records its location in a Firestore premiumMaps document. The steps run in
 * a fixed order. First it picks or creates the document, then copies the PDF to a local file named
 * by the document id and rejects files over the limit. Only after the upload succeeds does it
 * write the Firestore fields. The optional callback receives directory, size and I/O failures
 * synchronously, before the method returns. Upload and Firestore results arrive later through the
 * task listeners, with the map id on success.
 */
package jp.co.renrirex.playground.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.map.editor.BaseAdminFragment;

public class PdfFileUtils {

    /**
     * The limit is in megabytes. The check below compares bytes: 20 * 1024 * 1024 = 20,971,520,
     * which fits easily in an int.
     */
    public static final int MAX_SIZE_MB = 20;

    public static void uploadFile(
            final BaseAdminFragment fragment, final DocumentReference reference, Uri uri,
            final String eventId, final String categoryId, final ObjectCallback<String> callback) {

        final DocumentReference premiumMapRef;
        final boolean isNewMap;
        if (reference == null) {
            premiumMapRef = FirestoreUtils.getRootCollection("premiumMaps")
                    .document();
            isNewMap = true;
        } else {
            premiumMapRef = reference;
            isNewMap = false;
        }

        // Firestore のドキュメントの ID をマップ ID として扱う
        final String mapId = premiumMapRef.getId();

        // 保存先トップディレクトリを作る
        String filesDirPath = fragment.getContext().getFilesDir().getAbsolutePath();
        String mapFilesDirPath = filesDirPath + "/map_files";
        File mapFilesDir = new File(mapFilesDirPath);
        if (!mapFilesDir.exists() && !mapFilesDir.mkdirs()) {
            if (callback != null) {
                callback.done(null, new Exception("Directory not created"));
            }
            return;
        }

        // PDF ファイルとして保存する
        File pdfFile = new File(mapFilesDir, mapId);
        FileInputStream fis = null;
        try {
            ParcelFileDescriptor pfd = fragment.getContext().getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            fis = new FileInputStream(fd);
            // The whole stream is copied before its size is known, because the length is read from
            // the written file rather than from the Uri.
            try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                FileUtils.copyFile(fis, outputStream);
            }
            if (pdfFile.length() > MAX_SIZE_MB * 1024 * 1024) {
                if (callback != null) {
                    String errorMessage = "The file size is too large. The size limit is " + MAX_SIZE_MB + "MB.";
                    callback.done(null, new Exception(errorMessage));
                }
                return;
            }

            // 保存用パスを作る
            // premium_maps/{mapId}/{timestamp}
            String timestamp = Strings.getTimestampString();

            // The document keeps only the newest object path. After another upload for the same
            // map, the document no longer refers to the earlier objects.
            String storagePath = "premium_maps/" + mapId + "/" + timestamp;
            StorageReference storageRef = FirebaseStorage.getInstance().getReference(storagePath);

            // Storage へのアップロード
            storageRef.putFile(Uri.fromFile(pdfFile)).onSuccessTask(
                    new SuccessContinuation<UploadTask.TaskSnapshot, Void>() {
                        @NonNull
                        @Override public Task<Void> then(@Nullable UploadTask.TaskSnapshot result) throws Exception {
                            // Firestore にマップの URL を保存する
                            StorageReference pdfFileRef = result.getMetadata().getReference();
                            String pdfUrl = pdfFileRef.toString();

                            // New maps get set() with eventId, categoryId and url. Existing maps
                            // get update() of url alone; update() fails when the document is
                            // missing, and that failure reaches the failure listener.
                            if (isNewMap) {
                                Map<String, Object> data = new HashMap<>();
                                data.put("eventId", eventId);
                                data.put("categoryId", categoryId);
                                data.put("url", pdfUrl);
                                return premiumMapRef.set(data);
                            } else {
                                Map<String, Object> data = new HashMap<>();
                                data.put("url", pdfUrl);
                                return premiumMapRef.update(data);
                            }
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        // Runs only when both the upload and the Firestore write succeeded.
                        // onSuccessTask passes any earlier failure straight to the failure
                        // listener instead.
                        @Override public void onSuccess(Void aVoid) {
                            if (callback != null) {
                                callback.done(mapId, null);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(@NonNull Exception e) {
                            if (callback != null) {
                                callback.done(null, e);
                            }
                        }
                    });
        } catch (IOException e) {
            if (callback != null) {
                callback.done(null, e);
            }
        } finally {
            // This close runs as soon as the upload has started. putFile reads from pdfFile, not
            // from this stream.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
