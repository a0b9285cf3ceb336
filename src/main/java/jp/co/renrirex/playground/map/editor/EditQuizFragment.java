/*
 * Edits a single quiz belonging to an event. The fragment builds a form with a question, an
 * optional image, four choices, a correct-answer spinner and an explanation. It prefills that form
 * from the quiz the admin activity holds as current, then writes the result to the event's quizzes
 * subcollection in Firestore. When no current quiz exists, saving adds a new document; otherwise
 * it updates the existing one. Saving runs as a promise chain: an optional image upload to
 * Firebase Storage resolves to a URL or null, then the form data plus that URL is written, and
 * finally the fragment pops itself off the back stack or shows an alert, hiding the progress HUD
 * in every outcome.
 */
package jp.co.renrirex.playground.map.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Acts as the form's button callback; whether saving creates or updates is decided only by whether
 * mQuiz is null after onCreate.
 */
public class EditQuizFragment extends BaseFormFragment
        implements ButtonCallBack {

    /**
     * Argument key under which the caller passes the parent event's document ID; without it the
     * fragment closes itself in onViewCreated.
     */
    public static final String KEY_EVENT_ID = "key_event_id";

    private static final String TAG = "EditQuizFragment";
    /**
     * Root events collection; quizzes are stored at events/{eventId}/quizzes below it.
     */
    private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

    /**
     * Tags identify form elements in callbacks; of these, only TAG_BUTTON_DONE is acted upon in
     * callbackButtonReturn.
     */
    private static final int TAG_TEXT_QUESTION = 10;
    private static final int TAG_IMAGE = 20;
    private static final int TAG_TEXT_CHOICE_A = 30;
    private static final int TAG_TEXT_CHOICE_B = 31;
    private static final int TAG_TEXT_CHOICE_C = 32;
    private static final int TAG_TEXT_CHOICE_D = 33;
    private static final int TAG_SPINNER_CORRECT = 40;
    private static final int TAG_TEXT_EXPLANATION = 50;

    private static final int TAG_BUTTON_DONE = 1010;

    private String mEventId;
    private Quiz mQuiz;
    /**
     * Snapshot of the quiz being edited, read from the admin activity in onCreate; null means a
     * new quiz is being created.
     */
    private DocumentSnapshot mQuizSnapshot;

    private FormElementInputLayout mFormInputLayoutQuestion;
    private FormElementImageView mFormImageView;
    private FormElementInputLayout mFormInputLayoutChoiceA;
    private FormElementInputLayout mFormInputLayoutChoiceB;
    private FormElementInputLayout mFormInputLayoutChoiceC;
    private FormElementInputLayout mFormInputLayoutChoiceD;
    /**
     * Choice fields in A to D order, so list index i lines up with choice letter i in both
     * setInitialValues and getDataToSave.
     */
    private List<FormElementInputLayout> mFormChoices;
    private FormElementSpinner mFormSpinnerCorrect;
    private FormElementInputLayout mFormInputLayoutExplanation;
    private FormElementButton mFormElementDoneButton;

    /**
     * Bitmap decoded from the quiz's stored image; getUploadImageIfNeededDeferred compares the
     * form's current bitmap against it by reference to decide whether an upload is needed.
     */
    private Bitmap mOriginalBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mEventId = bundle.getString(KEY_EVENT_ID);
        }

        // mQuiz has to be set here, before onCreateView uses it to pick the Add or Edit title.
        mQuizSnapshot = mAdminActivity.getCurrentQuiz();
        if (mQuizSnapshot != null) {
            mQuiz = new Quiz(mQuizSnapshot.getId(), mQuizSnapshot.getData());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set title for action bar
        String title = getString(mQuiz == null ? R.string.add_quiz : R.string.edit_quiz);
        mAdminActivity.getSupportActionBar().setTitle(title);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every save path builds Firestore and Storage paths from mEventId, so the screen is
        // closed instead of proceeding with a null ID.
        if (mEventId == null) {
            UiUtils.showToast(getContext(), "Error: Event ID is null");
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
    }

    @Override
    public void setupForm() {
        mFormInputLayoutQuestion = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.question))
                .setType(2)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.required) + ": " + getString(R.string.question))
                .setCallback(this)
                .setTag(TAG_TEXT_QUESTION);

        mFormImageView = FormElementImageView.createInstance()
                .setTitle(getString(R.string.image))
                .setTag(TAG_IMAGE);

        mFormInputLayoutChoiceA = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.choice) + " A")
                .setType(InputType.TYPE_CLASS_TEXT)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.required) + ": " + getString(R.string.choice) + " A")
                .setCallback(this)
                .setTag(TAG_TEXT_CHOICE_A);

        mFormInputLayoutChoiceB = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.choice) + " B")
                .setType(InputType.TYPE_CLASS_TEXT)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.required) + ": " + getString(R.string.choice) + " B")
                .setCallback(this)
                .setTag(TAG_TEXT_CHOICE_B);

        // C and D are optional; doneButtonAction only allows D to be filled when C is, which keeps
        // the filled choices contiguous.
        mFormInputLayoutChoiceC = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.choice) + " C (" + getString(R.string.optional) + ")")
                .setType(InputType.TYPE_CLASS_TEXT)
                .setRequired(false)
                .setCallback(this)
                .setTag(TAG_TEXT_CHOICE_C);

        mFormInputLayoutChoiceD = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.choice) + " D (" + getString(R.string.optional) + ")")
                .setType(InputType.TYPE_CLASS_TEXT)
                .setRequired(false)
                .setCallback(this)
                .setTag(TAG_TEXT_CHOICE_D);

        mFormChoices = new ArrayList<>();
        mFormChoices.add(mFormInputLayoutChoiceA);
        mFormChoices.add(mFormInputLayoutChoiceB);
        mFormChoices.add(mFormInputLayoutChoiceC);
        mFormChoices.add(mFormInputLayoutChoiceD);

        // Spinner values are the letters A to D, which getDataToSave matches against the generated
        // choice ids when saving.
        ArrayList<FormSpinnerObject> spinnerObjects = new ArrayList<>();
        spinnerObjects.add(new FormSpinnerObject("A", "A"));
        spinnerObjects.add(new FormSpinnerObject("B", "B"));
        spinnerObjects.add(new FormSpinnerObject("C", "C"));
        spinnerObjects.add(new FormSpinnerObject("D", "D"));

        mFormSpinnerCorrect = FormElementSpinner.createInstance()
                .setTitle(getString(R.string.correct))
                .setSpinnerObject(spinnerObjects)
                .setActivity(mAdminActivity)
                .setContext(mAdminActivity)
                .setRequired(true)
                .setCallback(this)
                .setTag(TAG_SPINNER_CORRECT);

        mFormInputLayoutExplanation = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.explanation_option))
                .setType(2)
                .setRequired(false)
                .setCallback(this)
                .setTag(TAG_TEXT_EXPLANATION);

        mFormElementDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);

        // Must run after every element above exists, because it writes into the choice fields and
        // the spinner; the image itself arrives later and asynchronously through loadImage.
        setInitialValues();

        List<FormObject> formElements = new ArrayList<>();
        formElements.add(FormHeader.createInstance().setTitle(getString(R.string.quiz)));
        formElements.add(mFormInputLayoutQuestion);
        formElements.add(mFormImageView);
        formElements.add(mFormInputLayoutChoiceA);
        formElements.add(mFormInputLayoutChoiceB);
        formElements.add(mFormInputLayoutChoiceC);
        formElements.add(mFormInputLayoutChoiceD);
        formElements.add(mFormSpinnerCorrect);
        formElements.add(mFormInputLayoutExplanation);
        formElements.add(mFormElementDoneButton);
        formElements.add(FormSpacer.createInstance());

        mFormBuilder.addFormElements(formElements);
        mFormBuilder.refreshView();
    }

    /**
     * Prefills the form from mQuiz and does nothing in create mode. For example, a quiz with three
     * choices where the second is correct fills A to C, leaves D blank and selects index 1 ("B")
     * in the spinner. If several choices are marked correct, the last one wins because
     * correctIndex is overwritten on each match.
     */
    private void setInitialValues() {
        if (mQuiz != null) {
            mFormInputLayoutQuestion.setValue(Strings.formatLineBreak(mQuiz.getQuestion()));

            // A null choice list counts as zero choices, which leaves all four fields empty and
            // selects no correct answer.
            int numOfChoices = (mQuiz.getChoices() == null) ? 0 : mQuiz.getChoices().size();
            int correctIndex = -1;

            // Choices beyond the fourth are ignored, since only four fields exist.
            for (int i = 0; i < 4; i++) {
                if (i < numOfChoices) {
                    String choice = mQuiz.getChoiceAnswer(i);
                    mFormChoices.get(i).setValue(choice);

                    if (mQuiz.isCorrect(i)) {
                        correctIndex = i;
                    }
                }
            }

            // Set only when a correct choice was found; otherwise the spinner keeps its own
            // default selection.
            if (correctIndex >= 0 && correctIndex < mFormChoices.size()) {
                mFormSpinnerCorrect.setDefaultIndex(correctIndex);
                mFormSpinnerCorrect.setValue(mFormSpinnerCorrect.getSpinnerObject().get(correctIndex));
            }

            mFormInputLayoutExplanation.setValue(Strings.formatLineBreak(mQuiz.getExplanation()));

            String imageUrl = mQuiz.getImageUrl();
            if (imageUrl != null) {
                loadImage(imageUrl);
            }
        }
    }

    private void loadImage(final String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return;
        }

        if (urlStr.startsWith("gs://storage-bucket.example")) {
            File localFile;

            try {
                localFile = File.createTempFile("image", ".jpg");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // The listeners run after this method has returned, so they need a final reference to
            // the temp file.
            final File finalLocalFile = localFile;
            FirebaseStorage.getInstance().getReferenceFromUrl(urlStr)
                    .getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // If decoding fails, decodeFile returns null and the image field is
                            // set to null.
                            Bitmap bitmap = BitmapFactory.decodeFile(finalLocalFile.getPath());

                            // Storing the same object in both places is what later lets
                            // getUploadImageIfNeededDeferred skip re-uploading an unchanged image.
                            mOriginalBitmap = bitmap;
                            mFormImageView.setValue(bitmap);
                            mFormBuilder.refreshView();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // The image is left empty
                        }
                    });

        } else if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = null;

                    try {
                        URL url = new URL(urlStr);
                        // Runs off the main thread inside doInBackground; any failure is logged
                        // and yields a null bitmap.
                        InputStream is = FirebasePerfUrlConnection.openStream(url);
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();

                    } catch (Exception e) {
                        Log.d(TAG, "Exception 1, Something went wrong!");
                        e.printStackTrace();
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    mOriginalBitmap = bitmap;
                    mFormImageView.setValue(bitmap);
                    mFormBuilder.refreshView();
                }
            }.execute();
        }
    }

    @Override
    public void callbackButtonReturn(FormElementButton button, Object tag) {
        UiUtils.hideKeyboard(mAdminActivity);

        // Tags arrive as boxed Integers, which the cast unboxes; unknown tags fall through with no
        // action.
        switch ((int) tag) {
            case TAG_BUTTON_DONE:
                doneButtonAction();
                break;
        }
    }

    /**
     * Checks run in order, and the first failing rule stops the save with an alert. Required
     * fields come first, with all their messages joined by newlines. Next comes C/D contiguity,
     * then a check that the chosen correct letter refers to a filled choice. Only when every check
     * passes does it create or update the quiz.
     */
    private void doneButtonAction() {
        //
        // Validate required fields
        //
        List<Validator> invalidList = mFormBuilder.validateForm();
        StringBuffer invalidMessage = new StringBuffer();

        if (invalidList.size() > 0) {
            for (int i=0; i<invalidList.size(); i++) {
                invalidMessage.append(invalidList.get(i).getValidatorMessage()).append("\n");
            }

            UiUtils.showAlertDialog(mAdminActivity, invalidMessage.toString());
            return;
        }


        String choiceC = mFormInputLayoutChoiceC.getValue();
        String choiceD = mFormInputLayoutChoiceD.getValue();

        // Rejects a gap such as C empty with D filled, because getDataToSave stops at the first
        // empty choice and would drop D.
        if (TextUtils.isEmpty(choiceC) && !TextUtils.isEmpty(choiceD)) {
            UiUtils.showAlertDialog(mAdminActivity,
                    "Please enter choice C or clear choice D.");
            return;
        }

        String correct = mFormSpinnerCorrect.getValue().getValue();

        // Without these checks, getDataToSave would find no matching choice and would leave out
        // the choices key entirely.
        if ("C".equals(correct) && TextUtils.isEmpty(choiceC)) {
            UiUtils.showAlertDialog(mAdminActivity,
                    "Correct answer cannot be C because choice C is empty.");
            return;
        }

        if ("D".equals(correct) && TextUtils.isEmpty(choiceD)) {
            UiUtils.showAlertDialog(mAdminActivity,
                    "Correct answer cannot be D because choice D is empty.");
            return;
        }

        if (mQuiz == null) {
            createQuiz();
        } else {
            saveQuiz();
        }
    }

    /**
     * Builds the Firestore fields. Question and explanation are trimmed, and null or empty values
     * are stored as an empty string. Choices are collected in order until the first empty field.
     * For example, A "Tokyo", B "Osaka", C and D empty, with correct "B", gives [{id A, answer
     * Tokyo, correct false}, {id B, answer Osaka, correct true}].
     */
    private Map<String, Object> getDataToSave() {
        String question = mFormInputLayoutQuestion.getValue();
        String explanation = mFormInputLayoutExplanation.getValue();

        Map<String, Object> data = new HashMap<>();
        data.put("question", TextUtils.isEmpty(question) ? "" : question.trim());
        data.put("explanation", TextUtils.isEmpty(explanation) ? "" : explanation.trim());

        List<Map<String, Object>> choices = new ArrayList<>();
        boolean correctValueFound = false;

        for (int i=0; i<mFormChoices.size(); i++) {
            String answer = mFormChoices.get(i).getValue();
            if (TextUtils.isEmpty(answer)) {
                break;
            }

            Map<String, Object> choice = new HashMap<>();
            String id = String.valueOf((char)(65 + i)); // A, B, C, D...

            choice.put("id", id);
            choice.put("answer", answer);

            // Compared against the spinner's value string, which uses the same letters as the
            // generated ids.
            if (id.equals(mFormSpinnerCorrect.getValue().getValue())) {
                correctValueFound = true;
                choice.put("correct", true);
            } else {
                choice.put("correct", false);
            }

            choices.add(choice);
        }

        // choices is written only when the selected correct letter is among the saved choices;
        // otherwise the key is absent from the map.
        if (correctValueFound) {
            data.put("choices", choices);
        }

        return data;
    }

    private void createQuiz() {
        showProgressHud();

        getUploadImageIfNeededDeferred().promise()
                .then(new DonePipe<String, DocumentReference, Exception, Void>() {
                    @Override
                    public Deferred<DocumentReference, Exception, Void> pipeDone(String imageUrl) {
                        // Bridges the Firestore task into a jdeferred Deferred so that its result
                        // flows on to done or fail.
                        final Deferred deferred = new DeferredObject<DocumentReference, Exception, Void>();
                        Map<String, Object> data = getDataToSave();

                        // A null URL means there is no new image, so imageUrl is left out of the
                        // document.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            data.put("imageUrl", imageUrl);
                        }

                        sEventCollection.document(mEventId).collection("quizzes")
                                .add(data)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        deferred.resolve(documentReference);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        deferred.reject(e);
                                    }
                                });

                        return deferred;
                    }
                })
                .done(new DoneCallback<DocumentReference>() {
                    @Override
                    public void onDone(DocumentReference documentReference) {
                        // Success closes this fragment by popping the back stack.
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + e.toString());
                    }
                })
                .always(new AlwaysCallback<DocumentReference, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, DocumentReference resolved, Exception rejected) {
                        // Runs after both done and fail, so the HUD shown at the start is always
                        // hidden.
                        hideProgressHud();
                    }
                });
    }

    /**
     * Follows the same chain as createQuiz, but updates the existing document by mQuiz's ID.
     * Firestore update changes only the keys present in data, so an omitted imageUrl or choices
     * keeps the stored value.
     */
    private void saveQuiz() {
        showProgressHud();

        getUploadImageIfNeededDeferred().promise()
                .then(new DonePipe<String, DocumentReference, Exception, Void>() {
                    @Override
                    public Deferred<DocumentReference, Exception, Void> pipeDone(String imageUrl) {
                        final Deferred deferred = new DeferredObject<DocumentReference, Exception, Void>();
                        Map<String, Object> data = getDataToSave();

                        if (!TextUtils.isEmpty(imageUrl)) {
                            data.put("imageUrl", imageUrl);
                        }

                        final DocumentReference quizRef = sEventCollection.document(mEventId).collection("quizzes").document(mQuiz.getId());
                        quizRef.update(data)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // update yields no reference, so the already known quizRef
                                        // is passed on instead.
                                        deferred.resolve(quizRef);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        deferred.reject(e);
                                    }
                                });

                        return deferred;
                    }
                })
                .done(new DoneCallback<DocumentReference>() {
                    @Override
                    public void onDone(DocumentReference documentReference) {
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to save quiz.\n" + e.toString());
                    }
                })
                .always(new AlwaysCallback<DocumentReference, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, DocumentReference resolved, Exception rejected) {
                        hideProgressHud();
                    }
                });
    }

    /**
     * Returns a deferred that resolves to the new image's storage URL. It resolves immediately to
     * null when there is nothing to upload: either no image, or the same bitmap object that
     * loadImage set.
     */
    private Deferred<String, Exception, Void> getUploadImageIfNeededDeferred() {
        Deferred deferred = new DeferredObject<String, Exception, Void>();

        Bitmap bitmap = mFormImageView.getValue();

        if (bitmap != null && bitmap != mOriginalBitmap) {
            // The upload is scaled with 1000 by 1000 bounds and JPEG-compressed at quality 60
            // before it is sent.
            Bitmap scaledBitmap = ImageUtils.resize(bitmap, 1000, 1000);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] imageData = baos.toByteArray();

            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();
            // The timestamp in the file name gives each upload its own object path under the
            // event.
            StorageReference imageRef = storageRef.child("events/" + mEventId + "/quiz_" + Strings.getTimestampString() + ".jpg");
            UploadTask uploadTask = imageRef.putBytes(imageData);

            final Deferred finalDeferred = deferred;

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Handle unsuccessful uploads
                    UiUtils.showAlertDialog(mAdminActivity, R.string.failed_to_upload_photo_short);
                    // Rejecting makes the pipe in createQuiz or saveQuiz skip the Firestore write
                    // and run fail and always.
                    finalDeferred.reject(exception);

                }

            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    String imageUrl = taskSnapshot.getMetadata().getReference().toString();
                    finalDeferred.resolve(imageUrl);
                }
            });

            return deferred;

        } else {
            // Resolving synchronously means the caller's pipe runs right away with a null URL.
            deferred.resolve(null);
            return deferred;
        }
    }

}
