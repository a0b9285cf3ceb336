/*
 * Uploads a KMZ file picked by an admin to Firebase Storage and records its location on a map
 * document in Firestore. The content URI is copied into the app's files directory under the map
 * document's id and checked against the size limit before upload. When the upload succeeds, the
 * map document is either created with default fields or has its fileUrl replaced. A progress HUD
 * on the admin fragment covers the upload and the Firestore write, and a failure of either shows
 * as a toast.
 */
package jp.co.renrirex.playground.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.map.editor.BaseAdminFragment;

public class KmzUtils {
    /**
     * Megabytes, compared with the copied file's byte length: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final int MAX_KMZ_SIZE_MB = 8;

    public static void uploadKmz(final BaseAdminFragment adminFragment, DocumentReference docRef, Uri contentUri) {
        // Without a signed-in user nothing happens and no message is shown.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return;

        final DocumentReference mapDocRef;
        final boolean createNewMap;
        if (docRef == null) {
            mapDocRef = FirestoreUtils.getRootCollection("maps").document();
            createNewMap = true;
        } else {
            mapDocRef = docRef;
            createNewMap = false;
        }

        final String docId = mapDocRef.getId();
        // Named by document id, so a new upload for the same map overwrites the previous local
        // copy.
        final String fileName = docId + ".kmz";
        final String appDirectory = adminFragment.getContext().getFilesDir().getAbsolutePath();
        String path = appDirectory + "/kmz_files";
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                UiUtils.showAlertDialog(adminFragment.getContext(), "Directory not created");
                return;
            }
        }

        File destinationFile = new File(fileDir, fileName);
        FileInputStream inputFile = null;
        try {
            ParcelFileDescriptor pfd = adminFragment.getContext().getContentResolver().openFileDescriptor(contentUri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            inputFile = new FileInputStream(fd);
            try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                FileUtils.copyFile(inputFile, outputStream);
            }

            // The size is known only after copying, so an oversized file is fully copied before
            // being rejected, and the copy stays on disk.
            if (destinationFile.length() > KmzUtils.MAX_KMZ_SIZE_MB * 1024 * 1024) {
                UiUtils.showAlertDialog(adminFragment.getActivity(), "The file size is too large. The size limit is " + KmzUtils.MAX_KMZ_SIZE_MB + "MB.");
                return;
            }

            final Date now = new Date();
            final String uid = user.getUid();
            // Stored under maps/<docId>/, so all uploads for one map share a folder.
            final String storagePath = "maps/" + docId + "/" + Strings.getTimestampString() + ".kmz";
            StorageReference storageRef = FirebaseStorage.getInstance().getReference(storagePath);

            adminFragment.showProgressHud("Uploading...");
            storageRef.putFile(Uri.fromFile(destinationFile))
                    .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Void>() {
                        @Override
                        public Task<Void> then(UploadTask.TaskSnapshot taskSnapshot) throws Exception {
                            String fileUrl = taskSnapshot.getMetadata().getReference().toString();
                            if (createNewMap) {
                                String groupId;
                                // The owner is the fragment's group when it has one, otherwise the
                                // user's uid; the same id becomes the only manager, mapped to the
                                // creation time in milliseconds.
                                if (adminFragment.hasGroupId()) {
                                    groupId = adminFragment.getGroupId();
                                } else {
                                    groupId = uid;
                                }

                                Map<String, Object> mapData = new HashMap<>();
                                mapData.put("type", "kmz");
                                mapData.put("name", "New Map");
                                mapData.put("public", false);
                                mapData.put("owner", groupId);
                                mapData.put("managers", new HashMap<String, Long>() {{
                                    put(groupId, now.getTime());
                                }});
                                mapData.put("createdDate", now);
                                mapData.put("fileUrl", fileUrl);

                                return mapDocRef.set(mapData);
                            } else {
                                Map<String, Object> mapData = new HashMap<>();
                                mapData.put("fileUrl", fileUrl);

                                // An existing map keeps its other fields; update fails if that
                                // document no longer exists, and the failure reaches the listener
                                // below.
                                return mapDocRef.update(mapData);
                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            adminFragment.hideProgressHud();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            adminFragment.hideProgressHud();
                            Toast.makeText(adminFragment.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

        } catch (IOException ex) {
            // Open or copy failures are only logged; the HUD has not been shown by then, so
            // nothing is left spinning.
            ex.printStackTrace();
        } finally {
            // Closing the source here does not affect the upload, which reads destinationFile.
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
