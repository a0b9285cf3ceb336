/*
 * Feeds quiz documents from a Firestore query into a RecyclerView through the FirestoreAdapter
 * base. Each row is the platform two-line list item: the question is the title, and the correct
 * choice id and answer form the subtitle. Tapping a row hands its snapshot to the listener given
 * at construction.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.map.model.Quiz;

/**
 * クイズコレクション用アダプタクラス
 */
public class QuizAdapter extends FirestoreAdapter<QuizAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * May be null; row clicks are then ignored.
     */
    private final OnQuizSelectedListener mListener;

    public interface OnQuizSelectedListener {
        void onQuizSelected(DocumentSnapshot quiz);
    }

    public QuizAdapter(Context context, Query query, OnQuizSelectedListener listener) {
        super(query);
        mContext = context;
        mListener = listener;
    }

    // クイズスナップショットの取得
    public DocumentSnapshot getQuizSnapshot(int position) {
        return super.getSnapshot(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Runs on every reuse of a holder, so the texts and the click listener are replaced with
        // those of the snapshot now at this position.
        holder.bind(getSnapshot(position), mContext, mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.text1)
        TextView mTitleTextView;
        @BindView(android.R.id.text2)
        TextView mSubtitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            // Fills the two @BindView fields from itemView and throws if either id is absent from
            // the inflated layout.
            ButterKnife.bind(this, itemView);
        }

        public void bind(final DocumentSnapshot snapshot, final Context mContext, final OnQuizSelectedListener listener) {
            Quiz quiz = new Quiz(snapshot.getId(), snapshot.getData());

            mTitleTextView.setText(quiz.getQuestion());
            // 正解解答を表示
            String answerSuffix = String.format(Locale.US, "%s: %s %s", mContext.getString(R.string.correct_answer), quiz.getCorrectChoiceId(), quiz.getCorrectAnswer());
            // With the label "Answer", choice id "B" and answer "Paris", the subtitle reads
            // "Answer: B Paris".
            mSubtitleTextView.setText(answerSuffix);
            // The listener captures this snapshot, so a recycled row reports the quiz it currently
            // shows; each bind replaces the earlier listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onQuizSelected(snapshot);
                    }
                }
            });
        }
    }
}
