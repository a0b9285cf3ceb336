package jp.co.renrirex.playground.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class FirebaseStorageUtils {
    /**
     * Warms Glide's cache for a later load of the same URL without displaying anything; empty and
     * unrecognised URLs are skipped.
     */
    public static void preloadImage(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("gs://sample-bucket.example")) {
                // The reference is built outside the try, as in every gs branch below, so a
                // malformed gs URL throws to the caller instead of being swallowed like Glide's
                // errors.
                StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
                try {
                    Glide.with(context).load(ref).preload();
                } catch (Exception ignored) {
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                try {
                    Glide.with(context).load(url).preload();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Delivers a decoded Bitmap to the caller's target instead of an ImageView; for an empty or
     * unsupported URL the target is never called.
     */
    public static void loadImage(Context context, String url, Target<Bitmap> target) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("gs://sample-bucket.example")) {
                StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
                try {
                    Glide.with(context).asBitmap().load(ref).into(target);
                } catch (Exception ignored) {
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                try {
                    Glide.with(context).asBitmap().load(url).into(target);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Unlike the preload and target variants, an empty URL puts the placeholder into the view at
     * once; an unsupported scheme leaves the view as it was.
     */
    public static void loadImageFitCenter(Context context, String url, final ImageView imageView, int placeholderId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderId);
            return;
        }
        if (url.startsWith("gs://sample-bucket.example")) {
            StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            try {
                Glide.with(context).load(ref).placeholder(placeholderId).fitCenter().into(imageView);
            } catch (Exception ignored) {
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                Glide.with(context).load(url).placeholder(placeholderId).fitCenter().into(imageView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same routing as loadImageFitCenter, but scales the image to fill the view and crops the
     * overflow.
     */
    public static void loadImageCenterCrop(Context context, String url, final ImageView imageView, int placeholderId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderId);
            return;
        }
        if (url.startsWith("gs://sample-bucket.example")) {
            StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            try {
                Glide.with(context).load(ref).placeholder(placeholderId).centerCrop().into(imageView);
            } catch (Exception ignored) {
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                Glide.with(context).load(url).placeholder(placeholderId).centerCrop().into(imageView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same routing again, cropping the image to a circle.
     */
    public static void loadImageCircleCrop(Context context, String url, final ImageView imageView, int placeholderId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderId);
            return;
        }
        if (url.startsWith("gs://sample-bucket.example")) {
            StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            try {
                Glide.with(context).load(ref).placeholder(placeholderId).circleCrop().into(imageView);
            } catch (Exception ignored) {
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                Glide.with(context).load(url).placeholder(placeholderId).circleCrop().into(imageView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Overload that scopes the Glide request to a View rather than a Context, so Glide ties the
     * request to the lifecycle of whatever hosts that view.
     */
    public static void loadImageCircleCrop(View view, String url, final ImageView imageView, int placeholderId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderId);
            return;
        }
        if (url.startsWith("gs://sample-bucket.example")) {
            StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            try {
                Glide.with(view).load(ref).placeholder(placeholderId).circleCrop().into(imageView);
            } catch (Exception ignored) {
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                Glide.with(view).load(url).placeholder(placeholderId).circleCrop().into(imageView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * SubsamplingScaleImageView is not a Glide target, so the bitmap is loaded into a CustomTarget
     * and handed over with ImageSource.bitmap; the placeholder is passed to Glide, but this target
     * never draws it.
     */
    public static void loadImage(Context context, String url, final SubsamplingScaleImageView imageView, int placeholderId) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("gs://sample-bucket.example")) {
                StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
                try {
                    Glide.with(context).asBitmap().load(ref).placeholder(placeholderId).fitCenter().into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Runs once decoding finishes; the view takes the whole bitmap.
                            imageView.setImage(ImageSource.bitmap(resource));
                        }

                        // Left empty, so clearing the request does not reset the view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                } catch (Exception ignored) {
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                try {
                    Glide.with(context).asBitmap().load(url).placeholder(placeholderId).fitCenter().into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            imageView.setImage(ImageSource.bitmap(resource));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Wraps the Task from getDownloadUrl in a jdeferred promise: success resolves with the
     * download Uri, failure rejects with the Task's exception, and no progress is ever reported.
     */
    public static Promise<Uri, Exception, Void> getDownloadUrlPromise(StorageReference ref) {
        final Deferred<Uri, Exception, Void> deferred = new DeferredObject<>();
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                deferred.resolve(uri);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                deferred.reject(e);
            }
        });

        return deferred.promise();
    }

    /**
     * Blocking counterpart of loadImage: submit().get() waits for the decode, so call it off the
     * main thread. Returns null for an empty URL, an unsupported scheme, or any failure or
     * interruption during the load.
     */
    public static Bitmap getBitmap(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (url.startsWith("gs://sample-bucket.example")) {
            StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            try {
                return Glide.with(context).asBitmap().load(ref).submit().get();
            } catch (Exception ignored) {
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                return Glide.with(context).asBitmap().load(url).submit().get();
            } catch (Exception ignored) {
            }
        } else {
            return null;
        }
        return null;
    }

    public static Promise<String, Exception, Void> uploadFilePromise(Context context, Uri uri, String folder) {
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();

        // The timestamp names the file, and the extension of the Uri's path is kept when there is
        // one. Example: timestamp T and a path ending in photo.png give T.png, while a path with
        // no extension gives just T.
        String timeStampFileName = Strings.getTimestampString();
        String extension = FilenameUtils.getExtension(uri.getPath());
        if (!TextUtils.isEmpty(extension)) {
            timeStampFileName = timeStampFileName + "." + extension;
        }

        // The directory itself is named after the file, so the copy lands at cacheDir/T.png/T.png.
        String dirPath = context.getCacheDir().toString() + "/" + timeStampFileName;

        File dir = new File(dirPath);
        // mkdirs is tried only when the directory is missing, so one left by an earlier call with
        // the same name is reused.
        if (!dir.exists() && !dir.mkdirs()) {
            deferred.reject(new Exception("Directory not created"));
            return deferred;
        }

        File outputFile = new File(dir, timeStampFileName);

        FileInputStream inputStream = null;
        try {
            // Reading through a file descriptor lets this work for content Uris that are not plain
            // file paths.
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                // The try-with-resources closes the output stream before the size is measured, so
                // length reflects the full copy.
                FileUtils.copyFile(inputStream, outputStream);
            }

            long fileSize = outputFile.length();
            // 0x800000 is 8388608 bytes; a copy of exactly that size still passes.
            if (fileSize > 0x800000) {
                deferred.reject(new Exception("The file size is too large"));
            } else {

                // The object path in the bucket is folder plus the same name, e.g. folder/T.png.
                String path = folder + "/" + timeStampFileName;
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference(path);
                // The upload reads the cached copy, not the source Uri, so the source stream can
                // be closed in finally while the upload continues.
                storageRef.putFile(Uri.fromFile(outputFile)).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            String url = task.getResult().getMetadata().getReference().toString();
                            deferred.resolve(url);
                        } else {
                            deferred.reject(task.getException());
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IO failure while opening or copying rejects the promise, and the upload is then
            // never started.
            deferred.reject(e);
        } finally {
            // The input stream is closed on every exit path; a close failure is ignored because
            // the promise is already settled or waiting on the upload.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Returns at once; the result arrives later through the upload callback or has already
        // been settled by a rejection above.
        return deferred.promise();
    }
}
